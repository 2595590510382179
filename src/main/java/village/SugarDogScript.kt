package village

/** The dog's part in grandpa's sugar scene [sceneName]: as in the sausage scene. */
class SugarDogScript(flags: UInt, arena: VillageArena, sceneName: String) : SausageDogScript(flags, arena, sceneName)
