/**
 * Base names of the data tables; each loader reads "/" + name + ".bin".
 */
public class ResourceNames {
    public static String stageFile = "stage";
    public static String itemEntryFile = "skill";
    public static String questFile = "task";
    public static String mapDataFile = "goods";
    public static String rewardFile = "chest";
    public static String levelFile = "enemy";
}
