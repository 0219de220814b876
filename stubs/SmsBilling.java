/**
 * STAND-IN for the premium SMS billing channel that the purchase screens were made for. No such
 * channel can be had here, so every send answers failed: nothing is paid. Only a test's own call
 * to answerPaid may make it answer paid; no start, setting, date or key does.
 */
public class SmsBilling {
    private static boolean paid = false;

    /** Sends one purchase message for the product; true when it was sent and charged. */
    public static boolean send(int product) {
        return paid;
    }

    /** For tests only: the answer that later sends give. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }
}
