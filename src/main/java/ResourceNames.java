/**
 * Base names of the data tables; each loader reads "/" + name + ".bin".
 */
public class ResourceNames {
    public static String stageFile = "stage";
    public static String skillFile = "skill";
    public static String questFile = "task";
    public static String goodsFile = "goods";
    public static String rewardFile = "chest";
    public static String enemyFile = "enemy";
}
