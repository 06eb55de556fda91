/*
 * Base for scrolling question views whose items are plain items, group headers or group items,
 * with a view list kept aligned by index with the container. addItemView places each item by its
 * type, registers header layouts in groupViews and remembers the ids of groups whose items
 * changed; removeItemView undoes this at one index. refreshGroups later restyles and refills the
 * header layouts, either all of them or only the remembered groups. Subclasses supply the item
 * views through createItemView.
 */
package app.screen2;

import android.view.View;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import app.format.ValueFormatter;
import core.ItemsModel;
import formdata.MapDataSource;
import app.questions.ScrollingQuestionView;
import app.resolver.Scorer;
import app.screen.AbstractScreen;
import app.style.EdgeInsets;
import app.style.Point2;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui3.HorizontalGroupLayout;
import app.ui3.Refreshable;
import app.util3.StringUtils2;
import app.dispatch.StartupDelegate;
import config.AnswerTypes;

public abstract class GroupedContainer extends ScrollingQuestionView implements Scorer {

    /**
     * Index i here matches child i of the container passed to addItemView and removeItemView; for
     * group items the container holds a placeholder instead.
     */
    public final List<View> childViews = new ArrayList<>(); // This is a de-normalized list for all childViews of the container
    /**
     * Header layout for each group id, filled by addItemView and removed by removeItemView; a
     * forced refresh walks all of it.
     */
    public final Hashtable<Byte, HorizontalGroupLayout> groupViews = new Hashtable<>();
    public int currentIndex = -1;
    /**
     * Ids of groups changed since the last non-forced refresh, kept without duplicates;
     * refreshGroups clears it.
     */
    public List<Byte> groupIds = new ArrayList<>();
    public ScreenSize screenSize;

    public GroupedContainer(View parent, MapDataSource dataSource, boolean isSearchable,
            AbstractScreen screenHelper, Refreshable screenActions,
            StartupDelegate initialDownload, boolean collapsed, ScreenSize screenSize) {
        super(parent, dataSource, isSearchable, screenHelper, screenActions, initialDownload,
                collapsed);
        this.screenSize = screenSize;
    }

    public abstract View createItemView(int index);

    /**
     * index must not exceed the current size of childViews or of the container, because both
     * inserts shift later entries up and a larger index throws.
     */
    public void addItemView(ViewGroup container, ItemsModel dataSource, ItemsModel groupHeaderSource, int index) {
        View view = null;

        byte groupId = dataSource.getGroupId(index);
        boolean isGroupHeader = dataSource.isGroupHeader(index);
        boolean isGroupItem = dataSource.isGroupItem(index);

        // The header layout is filled with the group's items from groupHeaderSource, sized by
        // computeRemainingHeight for that group.
        if (isGroupHeader) {

            // the group layout gets no margins or padding here
            HorizontalGroupLayout layout = new HorizontalGroupLayout(getContext(), groupHeaderSource.getGroupItems(groupId,
                    computeRemainingHeight(this.screenSize, question, groupHeaderSource, groupId), this,
                    AnswerTypes.getDefault()), false, groupHeaderSource.getGroupAlignment(groupId),
                    groupHeaderSource.getGroupSpacing(groupId));
            layout.setTag("HORGROUP");
            layout.setTag(R.id.tag_group_id, groupId);
            ViewStyles.setRectBackground(layout, groupHeaderSource.getBackgroundColor(index),
                    groupHeaderSource.getBorderColor(index), groupHeaderSource.getBorderWidth(index), Dimens.cornerRadiusSmall);
            // A second header with the same group id replaces the earlier layout in groupViews.
            this.groupViews.put(groupId, layout);
            this.childViews.add(index, layout);
            container.addView(layout, index);

        } else if (isGroupItem) {
            view = createItemView(index);
            view.setTag("HORGROUPITEM");
            view.setTag(R.id.tag_group_id, groupId);
            this.childViews.add(index, view);
            // Marks the group as pending so the next non-forced refresh refills its header layout.
            if (!this.groupIds.contains(groupId)) {
                this.groupIds.add(groupId);
            }
            // hidden placeholder keeps the container's indices in line with childViews
            View placeholder = new View(getContext());
            placeholder.setVisibility(View.GONE);
            container.addView(placeholder, index);

        } else {
            view = createItemView(index);
            view.setTag("NORMALITEM");
            this.childViews.add(index, view);
            container.addView(view, index);
        }

        // view stays null for a header, so only items get the item margins and padding; header
        // spacing comes from refreshGroup.
        if (view != null) {
            ViewStyles.applyMarginsToViews(dataSource.getMargins(index), view);
            ViewStyles.applyPaddingToViews(dataSource.getPadding(index), view);
        }
    }

    public void removeItemView(ViewGroup vg, int index) {
        View current = this.childViews.get(index);
        // The type tag set by addItemView decides which bookkeeping to undo.
        String tag = (String)current.getTag();

        // Group ids are read from the tag_group_id key, which addItemView sets on group headers
        // and group items.
        if (StringUtils2.areEqual(tag, "HORGROUP")) {
            Byte groupId = (Byte) current.getTag(R.id.tag_group_id);
            this.groupViews.remove(groupId);

        } else if (StringUtils2.areEqual(tag, "HORGROUPITEM")) {
            Byte groupId = (Byte) current.getTag(R.id.tag_group_id);
            // Removing a group item marks its group as pending, so the header layout is refilled
            // without it on the next refresh.
            if (!this.groupIds.contains(groupId)) {
                this.groupIds.add(groupId);
            }
        }

        // Removes the container child at the same index. For a group item that is the
        // placeholder, not the item view stored in childViews.
        vg.removeViewAt(index);
        this.childViews.remove(index);
    }


    /**
     * Unknown group ids, and groups whose header was removed, are skipped. Otherwise the group
     * margins and padding are applied, and the layout gets the recomputed items together with
     * childViews.
     */
    public void refreshGroup(ItemsModel dataSource, byte groupId) {
        HorizontalGroupLayout layout = this.groupViews.get(groupId);
        if (layout != null) {

            EdgeInsets outerSpacing = dataSource.getGroupMargins(groupId);
            EdgeInsets innerSpacing = dataSource.getGroupPadding(groupId);

            ViewStyles.applyMarginsToViews(outerSpacing, layout);
            ViewStyles.applyPaddingToViews(innerSpacing, layout);

            layout.setItems(dataSource.getGroupItems(groupId, computeRemainingHeight(this.screenSize, question, dataSource, groupId),
                    this, AnswerTypes.getDefault()), this.childViews);
        }
    }

    /**
     * force refreshes every registered header; otherwise only pending groups are refreshed, so
     * pending ids 3 and 5 refresh groups 3 and 5 and then empty the list. A non-forced call with
     * nothing pending returns at once.
     */
    public void refreshGroups(ItemsModel dataSource, boolean force) {
        if (!force && this.groupIds.size() == 0) {
            return;
        }

        if (force) {
            Enumeration<Byte> ids = this.groupViews.keys();
            while (ids.hasMoreElements()) {
                refreshGroup(dataSource, ids.nextElement());
            }

        } else {
            for (int i = 0; i < this.groupIds.size(); i++) {
                byte groupId = this.groupIds.get(i);

                refreshGroup(dataSource, groupId);
            }

            this.groupIds.clear();
        }
    }

    @Override
    public int score(String term, Point2 coordinate) {
        return ValueFormatter.measureTextWidth(term, coordinate, getContext());
    }

}
