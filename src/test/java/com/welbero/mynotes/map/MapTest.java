/*
 * Exercises the diary map, both as the map tab of HomeActivity and as the standalone MapActivity.
 * Diaries get coordinates through located, the tab is opened from the bottom navigation, markers
 * are read straight from the BaiduMap, and date ranges are chosen through the title bar's filter
 * menu and its custom-range dialog. Every UI step is followed by idle so that posted work, such as
 * reloading markers, runs before the assertions. The static block forces LocalServer's static
 * SERVER to be created before any test runs.
 */
package com.welbero.mynotes.map;

import static com.welbero.mynotes.Ui.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.hjq.bar.TitleBar;
import com.welbero.mynotes.LocalServer;
import com.welbero.mynotes.MyApplication;
import com.welbero.mynotes.R;
import com.welbero.mynotes.StartTest;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.Ui;
import com.welbero.mynotes.activity.DiaryDetailActivity;
import com.welbero.mynotes.activity.HomeActivity;
import com.welbero.mynotes.activity.MapActivity;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.fragment.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    static { LocalServer.SERVER.getPort(); }

    @Before
    public void freshStatics() {
        TestData.resetStatics();
    }

    /**
     * 15 June of the current year, so "今年" always contains it and minusYears(1) always falls in
     * "去年", whatever today's date is.
     */
    private static final LocalDate JUNE_15 = LocalDate.now().withMonth(6).withDayOfMonth(15);

    @Test
    public void j17MapTabMarksDiariesInRangeAndListsAGroup() {
        TestData.agreePrivacy(true);
        located(JUNE_15.atTime(10, 0), "外滩", "31.2304", "121.4737");
        Diary newer = located(JUNE_15.plusDays(1).atTime(10, 0), "南京路", "31.2341", "121.4746");
        located(JUNE_15.withMonth(3).atTime(10, 0), "故宫", "39.9163", "116.3972");
        located(JUNE_15.minusYears(1).atTime(10, 0), "深圳", "22.5431", "114.0579");
        // A diary with no coordinates must add no marker.
        TestData.diary(JUNE_15.atTime(11, 0), "无位置", "内容");

        HomeActivity home = mapTab(StartTest.launch());
        MapFragment map = home.mapFragment;
        // Default range is this year: the two Shanghai diaries share one rounded marker.
        assertEquals(2, markers(map).size());

        // On the tab, marker coordinates are rounded to two decimals: 31.2304 and 31.2341 both
        // become 31.23. That is why the two diaries share one marker and why exact equality on
        // 31.23 can find it.
        Marker shanghai = markers(map).stream().filter(m -> m.getPosition().latitude == 31.23).findFirst().get();
        tap(shanghai);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.mapdiaryRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        // The group lists its newest diary first, so 南京路 (16 June) comes before 外滩 (15 June).
        assertEquals("南京路", ((TextView) first.findViewById(R.id.diaryTitle)).getText().toString());
        first.performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(DiaryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(newer.getCloudID(), detail.getStringExtra("diary_id"));

        pickRange(map, "去年");
        // "去年" keeps only 深圳, whose 22.5431 rounds to 22.54.
        assertEquals(1, markers(map).size());
        assertEquals(22.54, markers(map).get(0).getPosition().latitude, 0);

        // Custom range: a start after the end and an end before the start are refused.
        AlertDialog custom = pickRange(map, "自定义范围");
        TextView startText = custom.findViewById(R.id.startDateText);
        TextView endText = custom.findViewById(R.id.endDateText);
        // After "去年" was picked, the custom dialog starts from that range, so the start shown is
        // last year's start.
        String lastYearStart = startText.getText().toString();
        // A start on this year's 15 June lies after the end still carried over from last year, so
        // it is refused and the start text stays unchanged.
        setDate(custom, R.id.startDateButton, JUNE_15);
        assertEquals("开始日期不能晚于结束日期", ShadowToast.getTextOfLatestToast());
        assertEquals(lastYearStart, startText.getText().toString());
        // Two years back is before the start, so this end date is refused too.
        setDate(custom, R.id.endDateButton, JUNE_15.minusYears(2));
        assertEquals("结束日期不能早于开始日期", ShadowToast.getTextOfLatestToast());
        setDate(custom, R.id.endDateButton, JUNE_15);
        // An accepted date is shown in ISO form, for example 2024-06-15.
        assertEquals(JUNE_15.toString(), endText.getText().toString());
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Last year's 1 Jan to this year's 15 June: Shenzhen, Beijing and (only 外滩) Shanghai.
        assertEquals(3, markers(map).size());
    }

    @Test
    public void j17MapRangesStartAtMidnightOfTheirFirstDay() {
        TestData.agreePrivacy(true);
        // A diary at exactly 00:00 on 1 January checks that the range start is inclusive at
        // midnight.
        LocalDate newYear = LocalDate.now().withDayOfYear(1);
        located(newYear.atStartOfDay(), "元旦", "31.2304", "121.4737");
        // Midnight on next year's 1 January checks that the range end excludes the following year.
        located(newYear.plusYears(1).atStartOfDay(), "明年元旦", "39.9163", "116.3972");

        MapFragment map = mapTab(StartTest.launch()).mapFragment;
        // The default range already shows only 元旦.
        assertEquals(31.23, markers(map).get(0).getPosition().latitude, 0);
        pickRange(map, "今年");
        assertEquals(1, markers(map).size());
        assertEquals(31.23, markers(map).get(0).getPosition().latitude, 0);

        // The custom range starts from this year's: 1 Jan to 31 Dec. A one-day range is allowed.
        AlertDialog custom = pickRange(map, "自定义范围");
        // The end defaults to the year's last day: lengthOfYear gives 365 or 366, so withDayOfYear
        // lands on 31 December.
        assertEquals(newYear.withDayOfYear(newYear.lengthOfYear()).toString(),
                ((TextView) custom.findViewById(R.id.endDateText)).getText().toString());
        // An end equal to the start, 1 January, is accepted and still holds the diary at midnight.
        setDate(custom, R.id.endDateButton, newYear);
        assertEquals(newYear.toString(), ((TextView) custom.findViewById(R.id.endDateText)).getText().toString());
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, markers(map).size());
    }

    @Test
    public void j17MapTabWithoutLocatedDiaryCentresOnUserOrDefault() {
        TestData.agreePrivacy(true);
        HomeActivity home = mapTab(StartTest.launch());
        // With no located diary, opening the tab asks for location first, through a dialog titled
        // 需要位置权限.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要位置权限", ((TextView) rationale.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Asked once, though the map view was created and then resumed.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "需要位置权限".equals(Ui.title((AlertDialog) d))).count());
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After declining, the map centres on the fixed default point; a 1e-9 tolerance makes the
        // comparison effectively exact.
        MapStatus status = map(home.mapFragment).getMapStatus();
        assertEquals(39.915, status.target.latitude, 1e-9);
        assertEquals(116.404, status.target.longitude, 1e-9);

        // The last known GPS fix is set before relaunching, so that the fragment can read it once
        // permission is granted.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.5728);
        here.setLongitude(104.0668);
        shadowOf((LocationManager) TestData.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        home = mapTab(StartTest.launch());
        // 授权 asks Android for the permission; the grant reaches the map fragment, which locates the user.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric records the request instead of showing a system prompt, so the test grants
        // the permission in the shadow application and delivers the result to the activity itself.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf((android.app.Application) TestData.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        status = map(home.mapFragment).getMapStatus();
        // The map now centres exactly on the injected fix.
        assertEquals(30.5728, status.target.latitude, 1e-9);
        assertEquals(104.0668, status.target.longitude, 1e-9);
    }

    @Test
    public void j17MapTabWithoutConsentEnablesMapOnRequest() {
        located(JUNE_15.atTime(10, 0), "外滩", "31.2304", "121.4737");
        // Without agreePrivacy the launch opens a dialog. Tapping its negative button, then the
        // positive button of the dialog that follows, leaves the tab with a fragment that has no
        // map view.
        Activity activity = StartTest.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        HomeActivity home = mapTab(activity);
        MapFragment disabled = home.mapFragment;
        assertNull(disabled.getView().findViewById(R.id.mapView));

        // The enable button stores consent in "app_settings" and swaps in a new map fragment,
        // which loads the one located diary.
        disabled.getView().findViewById(R.id.enableButton).performClick();
        idle();
        assertTrue(activity.getSharedPreferences("app_settings", 0).getBoolean("privacy_agreed", false));
        assertNotSame(disabled, home.mapFragment);
        assertFalse(disabled.isAdded());
        assertEquals(1, markers(home.mapFragment).size());
        // The new map fragment takes the old one's place as the shown tab.
        home.findViewById(R.id.navigation_home).performClick();
        idle();
        // The new fragment hides when another tab is chosen, which shows that HomeActivity
        // switches tabs with it.
        assertTrue(home.mapFragment.isHidden());
    }

    @Test
    public void j18MapActivityShowsTappedDiarysDay() {
        TestData.agreePrivacy(true);
        // Consent is set and the SDKs initialised before MapActivity is built, since that activity
        // is started on its own.
        MyApplication.initSDKsAfterPrivacyAgreed();
        located(JUNE_15.atTime(10, 0), "外滩", "31.2304", "121.4737");
        TestData.diary(JUNE_15.atTime(20, 0), "同日无位置", "内容");
        located(JUNE_15.minusDays(3).atTime(10, 0), "故宫", "39.9163", "116.3972");

        MapActivity activity = Robolectric.buildActivity(MapActivity.class,
                new Intent(TestData.app(), MapActivity.class)).setup().get();
        idle();
        MapView mapView = activity.findViewById(R.id.mapView);
        List<Marker> markers = mapView.getMap().getMarkers();
        // Here markers keep full precision, as the exact 31.2304 filter shows, and the unlocated
        // diary adds none.
        assertEquals(2, markers.size());
        tap(markers.stream().filter(m -> m.getPosition().latitude == 31.2304).findFirst().get());
        // The pager shows every diary of the tapped marker's day, the unlocated one included, but
        // not 故宫 from three days earlier.
        View pager = activity.findViewById(R.id.diaryPager);
        assertTrue(hasText(pager, "外滩"));
        assertTrue(hasText(pager, "同日无位置"));
        assertFalse(hasText(pager, "故宫"));
    }

    /** A finger tap at the middle of the marker's own place on its map. */
    private static void tap(Marker marker) {
        // The marker's view must already be a laid-out child of the map view, because its bounds
        // give the tap point and its parent receives the events.
        View view = marker.getView();
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View map = (View) view.getParent();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 50 ms after the down at the same point, so the two read as a short
        // tap rather than a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static Diary located(LocalDateTime time, String title, String lat, String lon) {
        Diary diary = TestData.diary(time, title, "内容");
        diary.setLat(lat);
        diary.setLon(lon);
        // Coordinates are stored as strings and written back through the DAO, so the screens read
        // them from storage.
        TestData.diaryDao().update(diary);
        return diary;
    }

    private static HomeActivity mapTab(Activity activity) {
        // The cast assumes that launch returned a HomeActivity.
        activity.findViewById(R.id.navigation_map).performClick();
        idle();
        return (HomeActivity) activity;
    }

    private static BaiduMap map(MapFragment fragment) {
        // Works only while the fragment has a map view; the disabled fragment has none.
        return ((MapView) fragment.getView().findViewById(R.id.mapView)).getMap();
    }

    private static List<Marker> markers(MapFragment fragment) {
        return map(fragment).getMarkers();
    }

    /** Opens the title bar's filter and picks the named option. */
    private static AlertDialog pickRange(MapFragment fragment, String option) {
        ((TitleBar) fragment.getView().findViewById(R.id.titleBar)).getRightView().performClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The index comes from this fixed list, which must match the order of the menu's items.
        List<String> options = List.of("本月", "上月", "今年", "去年", "自定义范围");
        int index = options.indexOf(option);
        // Clicks by position with no view; the row id passed equals the position.
        menu.getListView().performItemClick(null, index, index);
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Callers use the result only after "自定义范围", where it is the custom-range dialog.
        return latest instanceof AlertDialog ? (AlertDialog) latest : null;
    }

    private static void setDate(AlertDialog custom, int buttonId, LocalDate date) {
        custom.findViewById(buttonId).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one; for example June is passed
        // as 5.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Searches the view tree depth first for a TextView whose whole text equals the given text.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

}
