/*
 * Inflates each app layout through a plain activity's LayoutInflater and checks the root's type
 * and the type behind each listed id, collecting failures instead of stopping at the first. Whole
 * layouts go through expect; merge layouts go through expectMerged with a parent; both pass to
 * check, which resolves types given as Class objects or class-name strings. A second test loads
 * drawables and the raw properties file to check their types and contents. Only the final assert
 * of the first test reports, listing every layout that broke.
 */
package com.zenlaro.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout inflates into the view types that its code casts the root and the looked-up ids
 * to, and the drawables that the code casts have the drawable types it expects. Project and
 * library views are named by class name, so that this test compiles before they join the build.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    /**
     * Resolved with Class.forName only when a check needs them; a name that fails to load is
     * recorded as a failure of the layout that uses it, through ClassNotFoundException.
     */
    private static final String HEADER_BAR = "com.zenlaro.client.android.ui.header.HeaderBar";
    private static final String HEADER_TEXT = "com.zenlaro.client.android.ui.header.HeaderBarTextView";
    private static final String FOOTER_BAR = "com.zenlaro.client.android.ui.footer.FooterBar";
    private static final String ICON_BUTTON = "com.zenlaro.client.android.ui.commons.iconbutton.IconButton";
    private static final String COMPOUND = "com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton";
    private static final String NON_FOCUSING = "com.zenlaro.client.android.ui.commons.NonFocusingScrollView";
    private static final String SEEK_BAR = "com.zenlaro.client.android.ui.commons.CustomSeekBar";
    private static final String BORDER = "com.zenlaro.client.android.ui.multimedia.camera.CameraSurfaceBorder";
    private static final String COLUMN_HEADER = "com.zenlaro.client.android.ui.table.TableColumnHeader";
    private static final String TEXT_ITEM = "com.zenlaro.client.android.ui.textitem.widget.TextItemEditText";
    private static final String AUTO_SUGGEST = "com.zenlaro.client.android.ui.commons.edittext.AutoSuggestEditText";
    private static final String PDF_VIEWER = "com.zenlaro.client.android.ui.pdf.PDFViewer";
    private static final String PDF_THUMB = "com.zenlaro.client.android.ui.pdf.PDFThumbView";
    private static final String TREND = "com.zenlaro.client.android.ui.tiles.TrendView";
    private static final String WHEEL = "com.jzxiang.pickerview.wheel.WheelView";
    private static final String PROGRESS = "com.github.rahatarmanahmed.cpv.CircularProgressView";
    private static final String VIDEO = "com.zenlaro.client.android.ui.video.FensterVideoView";
    private static final String VIDEO_CONTROLLER = "com.zenlaro.client.android.ui.video.SimpleMediaFensterPlayerController";

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Filled by expect and expectMerged and read once at the end, so a single run reports every
     * broken layout; a new list is made for each test.
     */
    private final List<String> failures = new ArrayList<>();

    @Before
    public void setUp() {
        // A bare Activity gives the inflater a themed context with the app's resources, without
        // running any of the app's activity code.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        inflater = LayoutInflater.from(activity);
    }

    @Test
    public void everyLayoutInflatesIntoTheTypesItsCodeExpects() throws Exception {
        // Short names for the common types; V as a root type accepts any view, so such entries
        // check only their ids. isInstance accepts subclasses, so an EditText passes a T check.
        Class<?> T = TextView.class, I = ImageView.class, L = LinearLayout.class, V = View.class;
        // screens
        expect(R.layout.synevel_screen, L, R.id.SynevelScreen, L, R.id.SynevelScreenHeaderBar, HEADER_BAR,
                R.id.SynevelScreenFooterBar, FOOTER_BAR);
        // Ids are checked in the order listed, and failure messages number the pairs from 0, so a
        // wrong MainMenuCategoryTitleBar reads as id #1.
        expect(R.layout.main_menu_category_screen, V, R.id.MainMenuCategoryScreen, L,
                R.id.MainMenuCategoryTitleBar, HEADER_BAR, R.id.MainMenuCategoryScreenBackgroundImage, I,
                R.id.MainMenuCategoryScreenMainContent, L, R.id.DummyLinearLayout, L,
                R.id.MainMenuCategoryScreenToolBar, FOOTER_BAR);
        // The header and footer bars are checked by class name, so a layout with a plain
        // LinearLayout in their place fails here.
        expect(R.layout.info_screen, V, R.id.InfoScreenHeaderBar, HEADER_BAR, R.id.InfoScreenContentLayout, L,
                R.id.InfoScreenFooterBar, FOOTER_BAR);
        // The two item layouts are held to the same ids and types, so either can be read the same
        // way.
        expect(R.layout.info_screen_item, V, R.id.InfoScreenItemLabel, T, R.id.InfoScreenItemText, T);
        expect(R.layout.info_screen_item_rows, V, R.id.InfoScreenItemLabel, T, R.id.InfoScreenItemText, T);
        expect(R.layout.option_screen, V, R.id.OptionScreenHeaderBar, HEADER_BAR, R.id.OptionScreenMainContent, L,
                R.id.OptionScreenFooterBar, FOOTER_BAR);
        expect(R.layout.error_screen, V, R.id.ErrorScreenContentLayout, L, R.id.ErrorScreenOkButton, Button.class);
        // The footer's action-button layout must be reachable from this screen's root as well, not
        // only in footer_bar inflated on its own.
        expect(R.layout.sync_screen, V, R.id.SyncScreen, L, R.id.SyncScreenHeaderBar, HEADER_BAR,
                R.id.SyncScreenMainContent, L, R.id.SyncScreenSyncIcon, I, R.id.SyncIndicatorLayout, L,
                R.id.SyncMessagesLayout, L, R.id.SyncScreenSyncStatusTextView, T, R.id.SyncScreenSyncWaitTextView, T,
                R.id.SyncScreenFooterBar, FOOTER_BAR, R.id.FooterBarActionButtonLinearLayout, V);
        // bars inflated into themselves
        expectMerged(R.layout.header_bar, new LinearLayout(activity), R.id.HeaderBarFrameLayout, FrameLayout.class,
                R.id.HeaderBarSeparatorLineLayout, L);
        // Each merge layout gets a new LinearLayout or FrameLayout as its parent, and its ids are
        // then found among that parent's new children.
        expectMerged(R.layout.footer_bar, new LinearLayout(activity), R.id.FooterBarMainLayout, L,
                R.id.FooterBarSeparatorLineLayout, L, R.id.FooterBarBackButton, ICON_BUTTON,
                R.id.FooterBarBackButtonText, T, R.id.FooterBarActionButton, ICON_BUTTON,
                R.id.FooterBarActionMenuIconBar, L, R.id.FooterBarOkButton, ICON_BUTTON, R.id.FooterBarOkButtonText, T,
                R.id.FooterBarQuickLaunchActionButton, ICON_BUTTON, R.id.FooterBarActionButtonLinearLayout, V);
        // A FrameLayout parent is used here, matching the layout's expected layout parameters.
        expectMerged(R.layout.synevel_complex_screen_titlebar, new FrameLayout(activity),
                R.id.ComplexScreenViewScreenTitle, HEADER_TEXT, R.id.ComplexScreenViewTitlebarActionButton, ICON_BUTTON,
                R.id.ComplexScreenViewTitlebarButton, ICON_BUTTON);
        expectMerged(R.layout.group_expand_button_layout, new LinearLayout(activity), R.id.GroupLinearLayout, L,
                R.id.GroupExpandGroupText, T, R.id.GroupImageView, I, R.id.GroupExpandZenlaroCompoundButton, COMPOUND);
        expectMerged(R.layout.sync_indicator, new LinearLayout(activity), R.id.syncIndicatorCounterValue, T,
                R.id.syncIndicatorCounterText, T);
        // Only one id is checked here: the flash toggle as an ImageView.
        expectMerged(R.layout.barcode_scanning_layout, new FrameLayout(activity), R.id.toggleFlashButton, I);
        // content containers
        for (int layout : new int[] {R.layout.synevel_complex_screen_content_scrollview,
                R.layout.synevel_simple_screen_content_scrollview, R.layout.synevel_screen_content_scrollview_no_padding}) {
            // All three scroll layouts must wrap their content in a LinearLayout with the same id,
            // SynevelScreenContent.
            expect(layout, ScrollView.class, R.id.SynevelScreenContent, L);
        }
        // These five need only a LinearLayout root; no ids are looked up.
        for (int layout : new int[] {R.layout.synevel_simple_screen_content_linear_layout, R.layout.dummy_layout,
                R.layout.synevel_complex_screen_cell_linear_layout_no_padding,
                R.layout.synevel_complex_screen_cell_linear_layout_padding, R.layout.calendar_monthview_appointment}) {
            expect(layout, L);
        }
        expect(R.layout.synevel_screens_questiontext, T);
        expect(R.layout.synevel_screens_standard_textview, T);
        expect(R.layout.synevel_screens_standard_edittext, EditText.class);
        // Roots only: the text-item and auto-suggest edit texts are loaded by class name.
        expect(R.layout.synevel_screens_textitem_edittext, TEXT_ITEM);
        expect(R.layout.synevel_screens_textitem_autosuggest_edittext, AUTO_SUGGEST);
        expect(R.layout.synevel_screens_layout_button, L, R.id.buttonText, T, R.id.buttonIcon, I);
        expect(R.layout.synevel_capture_image_screen_image, L, R.id.ImageCaptureScreenImageView, I);
        expect(R.layout.synevel_image_menu_screen_scrollview, L, R.id.SynevelScreensQuestionTextView, T,
                R.id.ImageMenuScreenSelection, L, R.id.ImageMenuScreenTextView, T);
        for (int layout : new int[] {R.layout.synevel_image_screen_image_top, R.layout.synevel_image_screen_image_left,
                R.layout.synevel_image_screen_image_right, R.layout.synevel_image_screen_image_bottom}) {
            // All four image placements must offer the same text and image ids, so the same
            // lookups work for each.
            expect(layout, L, R.id.ImageItemTextView, T, R.id.ImageItemImageView, I);
        }
        // The root may be any view; the image and its layout are found inside it.
        expect(R.layout.synevel_image_screen_fullsize_imageview, V, R.id.FullSizeImageView, I,
                R.id.FullSizeImageViewLayout, L);
        // The map buttons must be ImageViews, and the map goes into a LinearLayout.
        expect(R.layout.googlemaps_two_activity, V, R.id.mainlayout, V, R.id.ButtonBar, L, R.id.HybridButton, I,
                R.id.SatelliteButton, I, R.id.NormalButton, I, R.id.LocationButton, I, R.id.mapViewLayout, L);
        expect(R.layout.synevel_google_maps_fragment_screen_view, V);
        // dialogs
        expect(R.layout.modal_dialog, V, R.id.ModalDialogContentLayout, L, R.id.ModalDialogScrollView, NON_FOCUSING,
                R.id.FooterLayout, L, R.id.ModalDialogHeader, L, R.id.ModalDialogIcon, I, R.id.ModalDialogTitle, T,
                R.id.ModalDialogHeaderCancelButton, I, R.id.ModalDialogText, T);
        // The confirm-only footer and the cancel-confirm footer share the confirm button's id and
        // type.
        expect(R.layout.modal_dialog_confirm_footer, L, R.id.ModalDialogConfirmButton, Button.class);
        expect(R.layout.modal_dialog_cancel_confirm_footer, L, R.id.ModalDialogCancelButton, Button.class,
                R.id.ModalDialogConfirmButton, Button.class);
        expect(R.layout.listview_dialog, V, R.id.ListViewDialogContent, L, R.id.ListViewDialogScrollView,
                ScrollView.class, R.id.ListViewDialogHeader, L, R.id.ListViewDialogHeaderIcon, I,
                R.id.ListViewDialogHeaderTitle, T);
        expect(R.layout.listview_text_item, L, R.id.ListViewItemText, T);
        expect(R.layout.listview_icon_text_item_movcat, L, R.id.ListViewItemText, T);
        expect(R.layout.selection_dialog, V, R.id.SelectionDialogTitleLayout, L, R.id.SelectionDialogTitleCloseButton,
                I, R.id.SelectionDialogTitle, T, R.id.SelectionDialogContent, L);
        // The progress view is checked by library class name, so a different spinner widget fails.
        expect(R.layout.custom_progress_dialog, L, R.id.CustomProgressDialogCancelButton, Button.class,
                R.id.progress_view, PROGRESS, R.id.CustomProgressDialogTitle, T);
        expect(R.layout.custom_toast_layout, V, R.id.CustomToastText, T);
        // All six wheels, from year to time format, must be the picker library's WheelView.
        expect(R.layout.date_time_picker_timepicker_layout, V, R.id.date_time_picker_header, L,
                R.id.date_time_picker_header_cancel_button, I, R.id.date_time_picker_header_title, T,
                R.id.date_picker_okbutton, Button.class, R.id.linear_wheel, L, R.id.year, WHEEL, R.id.month, WHEEL,
                R.id.day, WHEEL, R.id.hour, WHEEL, R.id.minute, WHEEL, R.id.timeFormat, WHEEL);
        // widgets
        expect(R.layout.slider, L, R.id.seekBar, SEEK_BAR, R.id.textView, T, R.id.minValue, T, R.id.maxValue, T);
        // The spacer lines may be any view; only the title text must be a TextView.
        expect(R.layout.spacer, L, R.id.SpacerTitleLayout, L, R.id.SpacerLineTop, V, R.id.SpacerLineBottom, V,
                R.id.SpacerTitleText, T);
        expect(R.layout.calendar_date_selection, L, R.id.CalendarDateSelectionPrevious, COMPOUND,
                R.id.CalendarDateSelectionDateText, T, R.id.CalendarDateSelectionNext, COMPOUND);
        expect(R.layout.calendar_monthview_weekday_cell, L, R.id.CalendarViewCellDateText, T);
        expect(R.layout.listtile_item, L, R.id.ListTile, L, R.id.ListTileIcon, I, R.id.ListTileItemText, T,
                R.id.ListTileSubText, T, R.id.ListTileSeparator, V);
        // The tile's bars and markers are plain views, and only trendView needs the project class.
        expect(R.layout.progress_bar_tile_layout, L, R.id.mainTargetLayout, L, R.id.targetViewsLayout, L,
                R.id.currValLayout, L, R.id.mainLayout, L, R.id.barView, V, R.id.valueAndTrendLayout, L,
                R.id.currValMarkerLayout, L, R.id.currValMarkerView, V, R.id.targetMarkerLayout, L,
                R.id.targetMarkerView, V, R.id.maxValueView, V, R.id.maxValueDescription, T, R.id.maxValueTextView, T,
                R.id.currValTextView, T, R.id.trendView, TREND);
        expect(R.layout.chart_marker_view, V, R.id.markerTextView, T);
        expect(R.layout.tag_text, T);
        expect(R.layout.tag_divider, V);
        // The root must be a RelativeLayout, with the PDF viewer and thumbnail views by class
        // name.
        expect(R.layout.pdf_relative_layout, RelativeLayout.class, R.id.PDFView, PDF_VIEWER, R.id.PDFThumb, PDF_THUMB,
                R.id.sendEmailButton, I, R.id.PDFPageInfo, T);
        expect(R.layout.video_view_main, RelativeLayout.class, R.id.play_video_texture, VIDEO,
                R.id.play_video_controller, VIDEO_CONTROLLER);
        // tables
        expect(R.layout.table_column_header, COLUMN_HEADER, R.id.TableSortIcon, I, R.id.TableColumnHeaderLabel, T);
        expect(R.layout.table_list_row_layout, V, R.id.tableRowLayout, L);
        expect(R.layout.table_form_navigation_linear_layout, L, R.id.TablePrevRowText, T, R.id.TableNextRowText, T,
                R.id.TablePrevRowImageButton, ICON_BUTTON, R.id.TableNextRowImageButton, ICON_BUTTON);
        // camera
        expect(R.layout.camera_activity, V, R.id.CameraActivityMainFrameLayout, FrameLayout.class,
                R.id.CameraActivityViewfinderView, BORDER, R.id.CameraActivityButtonsView, L,
                R.id.CameraActivityOptionsViewContent, L);
        // The left bar and the top bar share their button ids; the top bar lacks zoomButton.
        expect(R.layout.camera_view_left_button_bar, L, R.id.flashButton, L, R.id.flashButtonImage, I,
                R.id.autoFocusButton, L, R.id.autoFocusButtonImage, I, R.id.zoomButton, L, R.id.zoomButtonImage, I,
                R.id.brightnessButton, L, R.id.brightnessButtonImage, I, R.id.resolutionButton, L,
                R.id.resolutionButtonImage, I, R.id.switchRatioButton, L, R.id.switchRatioButtonImage, I);
        expect(R.layout.camera2_view_top_button_bar, L, R.id.flashButton, L, R.id.flashButtonImage, I,
                R.id.autoFocusButton, L, R.id.autoFocusButtonImage, I, R.id.brightnessButton, L,
                R.id.brightnessButtonImage, I, R.id.resolutionButton, L, R.id.resolutionButtonImage, I,
                R.id.switchRatioButton, L, R.id.switchRatioButtonImage, I);
        expect(R.layout.camera_view_right_button_bar, L, R.id.captureButton, L, R.id.captureButtonImage, I);
        // The seek bar here is the platform SeekBar, unlike the slider layout, which uses the
        // project's CustomSeekBar.
        expect(R.layout.camera_option_seekbar, L, R.id.CameraOptionSeekbarMainLayout, L, R.id.CameraOptionSeekbarText,
                T, R.id.CameraOptionSeekbarValue, T, R.id.CameraOptionSeekbarSeekbarLayout, L,
                R.id.CameraOptionSeekbarSeekbar, SeekBar.class, R.id.CameraOptionSeekbarButtonView, L,
                R.id.CameraOptionSeekbarMinusButton, L, R.id.CameraOptionSeekbarPlusButton, L,
                R.id.CameraOptionSeekbarMinusButtonImage, I, R.id.CameraOptionSeekbarPlusButtonImage, I);

        // Every layout has been tried before this single assert; each failure line shows the
        // layout name and then its innermost cause.
        assertTrue(failures.size() + " layouts failed:\n" + String.join("\n", failures), failures.isEmpty());
    }

    /**
     * Shape drawables load as GradientDrawable, layer lists as LayerDrawable; the casts below
     * throw ClassCastException if the XML type changes.
     */
    @Test
    public void drawablesHaveTheTypesTheCodeCastsAndNoLicenceKeyShips() throws Exception {
        Resources res = activity.getResources();
        for (int id : new int[] {R.drawable.textfield_zenlaro_default, R.drawable.textfield_zenlaro_selected,
                R.drawable.textfield_zenlaro_disabled, R.drawable.textfield_zenlaro_pressed,
                R.drawable.textfield_zenlaro_disabled_selected, R.drawable.custom_vertical_scrollbar_drawable,
                R.drawable.custom_dialog_vertical_scrollbar_drawable}) {
            // A null theme loads each drawable without theme attributes; the entry name labels a
            // failing assert.
            assertTrue(res.getResourceEntryName(id), res.getDrawable(id, null) instanceof GradientDrawable);
        }
        for (int id : new int[] {R.drawable.textfield_zenlaro_default_invalid, R.drawable.textfield_zenlaro_selected_invalid,
                R.drawable.textfield_zenlaro_disabled_invalid, R.drawable.textfield_zenlaro_pressed_invalid,
                R.drawable.textfield_zenlaro_disabled_selected_invalid}) {
            LayerDrawable layers = (LayerDrawable) res.getDrawable(id, null);
            // Only the first two layers are checked; a list with fewer than two layers fails with
            // an exception rather than a false assert.
            assertTrue(layers.getDrawable(0) instanceof GradientDrawable && layers.getDrawable(1) instanceof GradientDrawable);
        }
        for (int id : new int[] {R.drawable.seekbar_thumb_idle, R.drawable.seekbar_thumb_pressed}) {
            LayerDrawable thumb = (LayerDrawable) res.getDrawable(id, null);
            // findDrawableByLayerId gives null for a layer id that is absent, so the instanceof
            // check fails.
            assertTrue(thumb.findDrawableByLayerId(R.id.shapeBorder) instanceof GradientDrawable);
            assertTrue(thumb.findDrawableByLayerId(R.id.shapeContent) instanceof GradientDrawable);
        }
        // decoded as bitmaps by the code
        for (int id : new int[] {R.drawable.app_icon, R.drawable.splash, R.drawable.icondummy, R.drawable.i61,
                R.drawable.barcode1d, R.drawable.barcodedatamatrix, R.drawable.barcodeqrcode, R.drawable.co_flash}) {
            // decodeResource gives null for XML drawables or data that does not decode, so each of
            // these must be a real bitmap image.
            assertNotNull(res.getResourceEntryName(id), BitmapFactory.decodeResource(res, id));
        }
        Properties props = new Properties();
        try (InputStream in = res.openRawResource(R.raw.properties)) {
            props.load(in);
        }
        // Passes only when the key is absent from the raw properties resource.
        assertEquals(null, props.getProperty("PDF-Key-Serial"));
    }

    /** Inflates layout with no parent; then root and each (id, type) pair must match. */
    private void expect(int layout, Object rootType, Object... idTypePairs) {
        // The entry name, such as synevel_screen, labels every failure of this layout.
        String name = activity.getResources().getResourceEntryName(layout);
        try {
            check(name, inflater.inflate(layout, null), rootType, idTypePairs);
        } catch (Throwable e) {
            failures.add(name + ": " + rootCause(e));
        }
    }

    /** Inflates a merge layout into parent, as the view that owns it does. */
    private void expectMerged(int layout, ViewGroup parent, Object... idTypePairs) {
        String name = activity.getResources().getResourceEntryName(layout);
        try {
            // With attachToRoot true, inflate returns the parent itself, so the root is checked
            // only as a ViewGroup.
            check(name, inflater.inflate(layout, parent, true), ViewGroup.class, idTypePairs);
        } catch (Throwable e) {
            failures.add(name + ": " + rootCause(e));
        }
    }

    private static void check(String name, View root, Object rootType, Object[] idTypePairs) throws Exception {
        assertTrue(name + " root is " + root.getClass().getName(), type(rootType).isInstance(root));
        // The varargs alternate between an Integer id and a type; an odd count throws
        // ArrayIndexOutOfBoundsException, which the caller records as a failure.
        for (int i = 0; i < idTypePairs.length; i += 2) {
            // findViewById searches the root and all its descendants; a missing id gives null,
            // which isInstance rejects and the message reports as missing.
            View view = root.findViewById((Integer) idTypePairs[i]);
            Class<?> expected = type(idTypePairs[i + 1]);
            // i / 2 turns the array index into the pair number: index 4 is the third pair,
            // reported as id #2.
            assertTrue(name + ": id #" + (i / 2) + " is " + (view == null ? "missing" : view.getClass().getName())
                    + ", expected " + expected.getName(), expected.isInstance(view));
        }
    }

    private static Throwable rootCause(Throwable e) {
        // Inflation errors arrive wrapped, InflateException around the constructor's exception, so
        // the innermost cause names the real problem.
        return e.getCause() == null ? e : rootCause(e.getCause());
    }

    private static Class<?> type(Object type) throws ClassNotFoundException {
        // A Class is used as it stands; any other value is cast to String, so any other type
        // throws ClassCastException, which is recorded as a failure too.
        return type instanceof Class ? (Class<?>) type : Class.forName((String) type);
    }
}
