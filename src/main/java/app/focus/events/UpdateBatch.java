/*
 * Replays a batch of selection states onto listeners. apply first sorts the shared components
 * array in place and fires the batch-wide show and hide events. Then, for each dirty item, it
 * closes the listener picked by the item's syncId. It replays the item's changes through whichever
 * listener interfaces that object implements, and reopens the listener. Lifecycle events fire
 * after the loop. getNewest reports the component level with the largest level number.
 */
package app.focus.events;

import app.dispatch.Level;
import app.model.key.ItemPosition;
import app.model.key.SelectionState;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import listeners.FinishListener;
import listeners.IndexListener;
import listeners.LifecycleListener;
import listeners.NameListener;
import listeners.OpenCloseListener;
import listeners.RunListener;
import listeners.SeekListener;
import listeners.TriggerListener;
import listeners.VisibilityListener;
import listeners.VolumeListener;
import mapping.MapListener;
import selection.GroupSelection;

public class UpdateBatch implements Sequenced {
  /**
   * apply reorders this array in place. getNewest reads every entry, so no entry may be null.
   */
  public final SelectionState[] components;

  public UpdateBatch(SelectionState[] components) {
    this.components = components;
  }

  @Override
  public Level getNewest() {
    int maxl = components.length; Level highest = null;
    for (int i = 0; i < maxl; i++) {
      Level e = components[i].level;
      if (e != null && (highest == null || e.level > highest.level)) highest = e;
    }
    return highest;
  }

  public void apply(OpenCloseListener[] listeners, VisibilityListener onVisibilityEvent, LifecycleListener onLifecycleEvent) {
    // hasDeletions only means the batch has two or more items; it gates onTrigger below.
    final SelectionState[] batchItems = this.components; final int maxBatchIndex = batchItems.length; final boolean hasDeletions = maxBatchIndex > 1;
    // The sort runs before any event, so batchItems[0] below is the first item after sorting. An
    // empty array gives an upper bound of -1.
    ValueUtils.sortArray(batchItems, 0, batchItems.length - 1, null);
    if (maxBatchIndex > 0 && onVisibilityEvent != null) {
      if (batchItems[0].finished) onVisibilityEvent.onShow();
      // onHide fires at most once, after onShow, if any item is locked.
      for (int i = 0; i < batchItems.length; i++) if (batchItems[i].locked) { onVisibilityEvent.onHide(); break; }
    }
    for (int batchIndex = 0; batchIndex < maxBatchIndex; batchIndex++) {
      SelectionState applySel = batchItems[batchIndex];
      // Items that are not dirty get no events at all, not even onClose or onOpen.
      if (!applySel.isDirty()) continue;
      // syncId indexes listeners directly, so it must be within bounds and point at a non-null
      // listener.
      OpenCloseListener local = listeners[applySel.syncId];
      // Every branch below falls through to onOpen, so each dirty item's events sit between one
      // onClose and one onOpen.
      local.onClose();
      if (local instanceof TriggerListener) {
        // This needs both a multi-item batch and a finished item.
        if (hasDeletions && applySel.finished) ((TriggerListener)local).onTrigger();
      }
      if (local instanceof RunListener) {
        // A canceled item resets before a paused one runs; both calls fire if both flags hold.
        boolean dirty = applySel.canceled || applySel.paused;
        if (dirty) {
          RunListener rl = (RunListener)local;
          if (applySel.canceled)
            rl.onReset();
          if (applySel.paused)
            rl.onRun();
        }
      }
      boolean hasGroups = applySel instanceof GroupSelection; boolean hasMappers = local instanceof MapListener;
      // Group selections bound to map listeners take this full path. Otherwise the finish branch
      // or the generic volume, index and seek handling applies, never both.
      if (hasGroups && hasMappers) {
        GroupSelection nsel = (GroupSelection)applySel; MapListener ll = (MapListener)local;
        // Insertions are reported in the order toItemArray gives them, while updates and deletions
        // are sorted first.
        ItemPosition[] prev = nsel.toItemArray(nsel.insertions);
        int seq = 0, max = prev.length;
        // The count is saved here because prev and max are reused for the later arrays.
        int insertCount = max;
        for (; seq < max; seq++) ll.onItemInserted(prev[seq].itemIndex);
        prev = nsel.toItemArray(nsel.updates); ValueUtils.sortArray(prev, 0, prev.length - 1, null);
        int updateCount = prev.length;
        for (seq = 0, max = prev.length; seq < max; seq++) ll.onCellUpdated(prev[seq].rowIndex, prev[seq].colIndex);
        prev = nsel.toItemArray(nsel.deletions); ValueUtils.sortArray(prev, 0, prev.length - 1, null);
        for (seq = 0, max = prev.length; seq < max; seq++) {
          ItemPosition chunk = prev[seq];
          ll.onItemRemoved(chunk.itemIndex);
        }
        max = nsel.pendingIndices.size();
        {
          int[] indices = new int[max];
          // Each pending entry must be a non-null Integer, or the unboxing cast throws before any
          // onPendingIndex call.
          for (int i = 0; i < indices.length; i++) indices[i] = (Integer) nsel.pendingIndices.get(i);
          for (seq = 0; seq < max; seq++) ll.onPendingIndex(indices[seq]);
        }
        if (nsel.reordered) ll.onReorder();
        if (nsel.hasLastItem()) ll.onLastCell(nsel.lastItem.rowIndex, nsel.lastItem.colIndex);
        if (nsel.hasFirstItem()) ll.onFirstCell(nsel.firstItem.rowIndex, nsel.firstItem.colIndex);
        if (insertCount > 0 || updateCount > 0) ll.onItemsChanged();
        if (nsel.hasSelection()) ll.onSelection(nsel.selectedIndex);
        if (nsel.scrolled) ll.onScroll();
        boolean geq = nsel.toIndex > -1;
        // A jump with a target replaces leave and enter. Otherwise each fires when its index is
        // above -1; for example, fromIndex 2 with toIndex -1 fires only onLeave(2).
        if (nsel.jump && geq) ll.onJump(nsel.toIndex);
        else {
          if (nsel.fromIndex > -1) ll.onLeave(nsel.fromIndex);
          if (geq) ll.onEnter(nsel.toIndex);
        }
        if (nsel.refresh) ll.onRefresh();
        if (nsel.complete || nsel.forceComplete) {
          // forceComplete makes sure a refresh comes before onComplete without firing it twice.
          if (nsel.forceComplete && !nsel.refresh) ll.onRefresh();
          ll.onComplete();
        }
      } else if (local instanceof FinishListener && applySel.needsRefresh()) ((FinishListener)local).onFinish();
      else {
        if (local instanceof VolumeListener) {
          VolumeListener ll = (VolumeListener)local;
          // Deleted items are removed first, in their given order, then new items inserted and
          // changed ones bound anew, sorted.
          ItemPosition[] prev = applySel.toItemArray(applySel.deletions);
          int max = prev.length;
          int deleteCount = max;
          // Deletions go out unsorted; each call passes whether the item is unchanged.
          for (int seq = 0; seq < max; seq++) ll.onPosition(prev[seq].itemIndex, !applySel.changed);
          prev = applySel.toItemArray(applySel.insertions); ValueUtils.sortArray(prev, 0, prev.length - 1, null);
          int insertCount = prev.length;
          max = prev.length;
          for (int seq = 0; seq < max; seq++) ll.onVolume(prev[seq].itemIndex, !applySel.changed);
          prev = applySel.toItemArray(applySel.updates); ValueUtils.sortArray(prev, 0, prev.length - 1, null);
          for (ItemPosition chunk : prev) ll.refreshItemView(chunk.itemIndex);
          // onCancel renumbers the items after deletions or inserts, not after updates alone.
          if (deleteCount > 0 || insertCount > 0) ll.onCancel();
          if (ll instanceof NameListener) {
            NameListener ml = (NameListener)ll;
            // Results are formatted only when the item is marked changed.
            if (applySel.changed) ml.onValues(StringUtils2.format(applySel.results));
          }
        }
        if (local instanceof IndexListener) {
          IndexListener ll = (IndexListener)local; if (applySel.hasLastItem()) ll.onTick(applySel.lastItem.itemIndex);
        }
        if (local instanceof SeekListener) {
          SeekListener ll = (SeekListener)local;
          if (applySel.hasFirstItem()) {
            if (applySel.hasFirstItem()) ll.onSeek(applySel.firstItem.itemIndex);
            else if (applySel.hasSelection()) ll.onStep();
          }
        }
      }
      // onOpen closes the pair started by onClose, after all change events for the item.
      local.onOpen();
      // Name and group messages are delivered after onOpen.
      if (applySel.hasMessage() && local instanceof NameListener) {
        NameListener ll = (NameListener)local; ll.onName(applySel.message);
      }
      if (hasGroups && local instanceof MapListener) {
        GroupSelection nsel = (GroupSelection)applySel; MapListener ll = (MapListener)local;
        if (nsel.hasMessage()) ll.onGroupMessage(nsel.groupMessage);
      }
    }
    if (maxBatchIndex > 0 && onLifecycleEvent != null) {
      // Pause, end and begin fire at most once per batch; resume fires for every reset item.
      boolean read = false, finished = false, paused = false;
      for (int tick = 0; tick < batchItems.length; tick++) {
        // Within each item the checks run in the order pause, resume, end, begin, over the sorted
        // array.
        if (!paused && batchItems[tick].dirty) {
          onLifecycleEvent.onPause2();
          paused = true;
        }
        if (batchItems[tick].reset) {
          onLifecycleEvent.onResume2();
        }
        if (!read && batchItems[tick].ready) {
          onLifecycleEvent.onEnd();
          read = true;
        }
        if (!finished && batchItems[tick].closed) {
          onLifecycleEvent.onBegin();
          finished = true;
        }
      }
    }
  }

}
