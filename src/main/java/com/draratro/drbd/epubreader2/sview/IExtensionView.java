/*
 * Declares a view shown at a point that reports open, magnify and close to a callback.
 */
package com.draratro.drbd.epubreader2.sview;

interface IExtensionView {

    void show(float xPos, float yPos, ICallback callback);

    interface ICallback {
        void onOpen(float xBase, float yBase);

        void onMagnify(float xPos, float yPos);

        void onClose();
    }


}
