package com.calrevo.reader.storeui.common;

import scene.ReaderStoreScene;

/** The sample scene, holding back its answer to the first command of one name until released. */
class HeldAnswerScene extends ReaderStoreScene {
    private final String mHeldMethod;
    private String mHeld;

    HeldAnswerScene(String heldMethod) {
        mHeldMethod = heldMethod;
    }

    @Override
    public void message(String gameObject, String method, String message) {
        if (method.equals(mHeldMethod) && mHeld == null) {
            mHeld = message;
        } else {
            super.message(gameObject, method, message);
        }
    }

    void release() {
        super.message("UnitySendMessageMethod", mHeldMethod, mHeld);
    }
}
