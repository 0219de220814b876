/**
 * A speaker from /stage.bin; its index is the stageId of the dialog portrait. Only the name is
 * used, shown before the spoken text.
 */
public class Stage {
    public String name;

    public Stage(String name, String unused0, String unused1) {
        this.name = name;
    }
}
