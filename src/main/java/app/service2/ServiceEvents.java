/*
 * Callback contract joining the open/close, trigger and run listeners with further event
 * callbacks, so one implementing object must handle all of them.
 */
package app.service2;

import listeners.OpenCloseListener;
import listeners.RunListener;
import listeners.TriggerListener;

public interface ServiceEvents
        extends OpenCloseListener, TriggerListener, RunListener {

    void onRangeSelected(int step, int eid);

    void onItemRemoved(int index);

    void onNamesLoaded(String[] names);

    void onUpdate();

    void onDone();

    void onDelay(int msec);

    void onFlush();

    void onHeight(int len);

    void onPairChanged(int key, int idx);

    void onMode(int mode);

    void onNotify(int method);

    void onRestart();

    void onTimeout(int eid);

    void onIndexUpdate(int gid);

    void onWindow(int eid, int idx);

    void onCloseRequest();
}
