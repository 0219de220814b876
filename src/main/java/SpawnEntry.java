/**
 * A record of the fourth table in /goods.bin. Nothing reads these records, and the table is empty.
 */
public class SpawnEntry {
    public SpawnEntry(int index, String name, String info, int a, int b, int c) {
    }
}
