/**
 * A record of the third table in /goods.bin. Nothing reads these records, and the table is empty.
 */
public class NamedEntry {
    public NamedEntry(int index, String name, String info, int value) {
    }
}
