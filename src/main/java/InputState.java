/**
 * The purchase sender. Each sendPurchase() sends one purchase message through the billing channel
 * on a thread of its own, as a send may block, and moves the purchase screens on by its answer:
 * failed, to -3; sent with more messages needed, counted, to -5; enough sent, actionReady set,
 * to -4.
 */
public class InputState implements Runnable {

    public void sendPurchase() {
        new Thread(this).start();
    }

    public void run() {
        if (!SmsBilling.send(GameCanvas.instance.productIndex)) {
            GameCanvas.screenState = -3;
        } else if (++GameCanvas.purchaseCount < GameCanvas.purchaseRequired) {
            GameCanvas.screenState = -5;
        } else {
            GameCanvas.actionReady = true;
            GameCanvas.screenState = -4;
        }
    }
}
