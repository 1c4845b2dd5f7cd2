/*
 * Broadcast kinds whose toString gives the Intent action string, each the shared prefix plus a
 * suffix, e.g. EUpdateUI becomes com.obnerex.patron.update.ui.
 */
package com.obnerex.patron.broadcast;

public enum UFOBroadcastType {

    EDisplayToast,
    EDisplayAlert,
    EGotoFragment,
    ERequest,
    EUpdateUI,
    EUpdatePaymentToken,
    ENone;


    /**
     * Senders and receivers match on these strings, so changing a suffix stops delivery to
     * receivers registered for the old action. Because this overrides toString, valueOf cannot
     * parse these strings back, while name() still gives the constant name.
     */
    @Override
    public String toString() {
        String type = "";
        switch (this) {
            case EDisplayToast:
                type = "com.obnerex.patron.".concat("display.toast");
                break;
            case EDisplayAlert:
                type = "com.obnerex.patron.".concat("display.alert");
                break;
            case EGotoFragment:
                type = "com.obnerex.patron.".concat("goto.fragment");
                break;
            case ERequest:
                type = "com.obnerex.patron.".concat("request");
                break;
            case EUpdateUI:
                type = "com.obnerex.patron.".concat("update.ui");
                break;
            case EUpdatePaymentToken:
                type = "com.obnerex.patron.".concat("paymentToken");
                break;
            case ENone:
            default:
                // ENone and the unreachable default share the none action.
                type = "com.obnerex.patron.".concat("none");
                break;
        }
        return type;
    }
}
