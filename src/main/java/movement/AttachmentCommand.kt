package movement

/** Shows [attachment] in [slot] of the actor's skeleton; "" empties the slot. */
class AttachmentCommand(private val slot: String, private val attachment: String) : ScriptAction() {
    override fun begin() {
        script!!.spineObject.setAttachment(slot, attachment)
        finish()
    }
}
