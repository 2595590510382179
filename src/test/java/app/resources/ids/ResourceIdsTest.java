/*
 * Under Robolectric, compares the alias classes DrawableIds, LayoutIds and ViewIds with the
 * generated R classes by reflection. It also checks that every layout inflates, every drawable
 * loads and every id resolves to its own name. The expected counts make the test fail when a
 * resource is added or removed without a matching alias.
 */
package app.resources.ids;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.LayoutInflater;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Each alias holds the R value of the resource whose name it spells in camel case. */
    private static void assertAliases(Class<?> aliases, Class<?> r, int expected) throws Exception {
        int count = 0;
        for (Field field : r.getFields()) {
            String alias = toCamelCase(field.getName());
            // getField throws if no alias of that name exists, and on a value mismatch the message
            // names the resource.
            assertEquals(field.getName(), field.getInt(null), aliases.getField(alias).getInt(null));
            count++;
        }
        assertEquals(expected, count);
    }

    /**
     * Drops each underscore and upper-cases the character after it, so "main_title" becomes
     * "mainTitle". A trailing underscore is simply dropped.
     */
    private static String toCamelCase(String name) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : name.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    @Test
    public void everyAliasEqualsItsResourceId() throws Exception {
        // Expected counts: 3 drawables, 14 layouts and 31 view ids.
        assertAliases(DrawableIds.class, R.drawable.class, 3);
        assertAliases(LayoutIds.class, R.layout.class, 14);
        assertAliases(ViewIds.class, R.id.class, 31);
    }

    @Test
    public void everyResourceLoads() throws Exception {
        for (Field field : R.layout.class.getFields()) {
            assertNotNull(LayoutInflater.from(context).inflate(field.getInt(null), null));
        }
        for (Field field : R.drawable.class.getFields()) {
            assertNotNull(context.getDrawable(field.getInt(null)));
        }
        for (Field field : R.id.class.getFields()) {
            // The entry name read back for each id must equal its field name.
            assertEquals(field.getName(), context.getResources().getResourceEntryName(field.getInt(null)));
        }
    }
}
