/*
 * Called synchronously by LiEventManager.checkEvent, once for each event action.
 */
package renbedor.LiCore.promotion.sessions;

/** The app's callback: it is handed each event where the app may show a promotion. */
public interface LiPromotionCallback {
    void onPromotion(LiEventManager.EventActions action);
}
