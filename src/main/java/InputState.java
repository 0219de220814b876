/**
 * The purchase sender. Each sendPurchase() sends one purchase message through the billing channel
 * on a thread of its own, as a send may block, and moves the purchase screens on by its answer:
 * failed, to -3; sent with more messages needed, counted, to -5; enough sent, actionReady set,
 * to -4. A retry from -3 moves the screen to -1 just after sending, so an answer that comes
 * sooner waits for that move.
 */
public class InputState implements Runnable {

    public void sendPurchase() {
        new Thread(this).start();
    }

    public void run() {
        boolean sent = SmsBilling.send(GameCanvas.instance.productIndex);
        while (GameCanvas.screenState == -3) {
            GameCanvas.instance.sleepMillis(1);
        }
        if (!sent) {
            GameCanvas.screenState = -3;
        } else if (++GameCanvas.purchaseCount < GameCanvas.purchaseRequired) {
            GameCanvas.screenState = -5;
        } else {
            GameCanvas.actionReady = true;
            GameCanvas.screenState = -4;
        }
    }
}
