/*
 * Shows the user's diary entries as markers on a Baidu map for a chosen date range, or a disabled
 * screen when the "map" feature is off. onCreateView sets the range to the current year, wires the
 * title bar's right button to a date filter and loads the markers; onResume reloads them, or swaps
 * in a new fragment when the stored privacy flag no longer matches the feature state.
 * loadDiariesAndShowOnMap queries diaries between startDate and endDate and groups them by
 * coordinates rounded to two decimals. It adds one marker per group, with the group's diaries
 * stored in the marker, and then fits the view around all markers; when no diary has a usable
 * position it centres on the device location or a default point instead. Tapping a marker opens a
 * bottom sheet listing its diaries, newest first, while Glide fills in each marker's image later
 * by replacing its icon.
 */
package com.welbero.mynotes.fragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hjq.bar.TitleBar;
import com.welbero.mynotes.MyApplication;
import com.welbero.mynotes.R;
import com.welbero.mynotes.activity.HomeActivity;
import com.welbero.mynotes.adapter.DiaryMapAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.utils.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the map and filter state for one screen instance; on the disabled layout the map fields
 * stay null, which is why the lifecycle methods check mapView before forwarding calls.
 */
public class MapFragment extends Fragment {
    private static final String TAG = "MapFragment";
    
    private TitleBar titleBar;
    private MapView mapView;
    /**
     * Taken from mapView in onCreateView; the loading, location and region methods use it without
     * a null check, so they may only run after the full map layout was built.
     */
    private BaiduMap baiduMap;
    /**
     * Created in onCreateView with a new DatabaseHelper for the host activity; it supplies the
     * diaries for the current range.
     */
    private DiaryDao diaryDao;
    /**
     * Replaced on each load by the query result for startDate to endDate.
     */
    private List<Diary> diaryList;
    /**
     * Built lazily by showDiaryBottomSheet and then reused, together with its RecyclerView and
     * adapter, for every later marker tap.
     */
    private BottomSheetDialog bottomSheetDialog;
    private RecyclerView mapdiaryRecyclerView;
    private DiaryMapAdapter diaryMapAdapter;
    /**
     * Both bounds are inclusive in the query. onCreateView sets them to the current year, and the
     * filter dialogs replace them before each reload.
     */
    private Date startDate;
    private Date endDate;
    /** The rationale is shown once for this screen, not again on each resume. */
    private boolean locationRationaleShown;
    /**
     * Kept in a field so that a later start can stop the previous client and onDestroy can stop
     * the last one.
     */
    private LocationClient locationClient;

    /**
     * Matched in onRequestPermissionsResult to pick out this fragment's location request from
     * other results.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Picks one of three layouts: the disabled screen when the map feature is off, the full map
     * when setup succeeds, and the disabled layout with an error message when any setup step
     * throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // 检查百度SDK功能是否启用
        if (!MyApplication.isFeatureEnabled("map")) {
            View view = inflater.inflate(R.layout.fragment_map_disabled, container, false);
            setupDisabledView(view);
            return view;
        }
        
        // 正常初始化地图UI
        try {
            View view = inflater.inflate(R.layout.fragment_map, container, false);
            titleBar = view.findViewById(R.id.titleBar);
            mapView = view.findViewById(R.id.mapView);
            
            // 隐藏返回按钮
            titleBar.getLeftView().setVisibility(View.GONE);
            
            // 初始化数据库操作对象
            diaryDao = new DiaryDao(new DatabaseHelper(getActivity()));
            // 默认显示本年数据
            Calendar calendar = Calendar.getInstance();
            // Moves the calendar to midnight on 1 January of the current year; for example any day
            // in a year Y gives startDate = 1 Jan Y 00:00:00.000.
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startDate = calendar.getTime();
            calendar.add(Calendar.YEAR, 1);
            // Adding one year and then subtracting one second gives the last second of the year
            // that starts at startDate, 1 Jan 00:00:00. For example, the end is 31 Dec 23:59:59.
            calendar.add(Calendar.SECOND, -1);
            endDate = calendar.getTime();
            
            // 设置右侧按钮点击事件
            titleBar.getRightView().setOnClickListener(v -> showDateFilter());
            
            // 获取地图控制器
            baiduMap = mapView.getMap();
            // 设置地图类型为普通地图
            baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
            // 启用定位图层
            baiduMap.setMyLocationEnabled(true);
            // 设置标记点击监听
            baiduMap.setOnMarkerClickListener(marker -> {
                // Each marker carries its group's diaries under the "diaries" key, set in
                // loadDiariesAndShowOnMap; when that value is not a List, the tap opens nothing
                // but is still reported as handled.
                Object obj = marker.getExtraInfo().get("diaries");
                if (obj instanceof List) {
                    List<Diary> diaries = (List<Diary>) obj;
                    showDiaryBottomSheet(diaries);
                }
                return true;
            });
            
            // 加载日记数据并显示在地图上
            try {
                // A failed load is only logged here, so the map screen still appears without
                // markers.
                loadDiariesAndShowOnMap();
            } catch (Exception e) {
                Log.e(TAG, "加载日记数据失败", e);
            }
            
            // 添加状态栏颜色判断处理
            if (ThemeManager.isDarkMode(getActivity())) {
                // 黑暗模式时，将状态栏背景设为透明
                getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
                
                // 设置状态栏图标为亮色
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                
                // 计算状态栏高度并动态设置 TitleBar 的 marginTop
                int statusBarHeight = getStatusBarHeight();
                // The LAYOUT_FULLSCREEN flag lets content draw under the status bar, so the title
                // bar is pushed down by the bar's height; when that dimension cannot be found the
                // margin is 0.
                ViewGroup.MarginLayoutParams params = 
                    (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
                params.topMargin = statusBarHeight;
                titleBar.setLayoutParams(params);
            } else {
                // 明亮模式时的状态栏处理
                titleBar.setTitleColor(getResources().getColor(R.color.black));
                titleBar.setBackgroundColor(getResources().getColor(R.color.white));
                
                getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
                
                // 设置状态栏图标为深色
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            |View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                
                // 计算状态栏高度并动态设置 TitleBar 的 marginTop
                int statusBarHeight = getStatusBarHeight();
                ViewGroup.MarginLayoutParams params = 
                    (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
                params.topMargin = statusBarHeight;
                titleBar.setLayoutParams(params);
            }
            
            return view;
        } catch (Exception e) {
            // 任何初始化错误，显示禁用界面
            Log.e(TAG, "初始化地图视图失败", e);
            // setupDisabledView is not called on this path, so only the message text on the
            // disabled layout is changed.
            View view = inflater.inflate(R.layout.fragment_map_disabled, container, false);
            TextView errorMessage = view.findViewById(R.id.errorMessage);
            if (errorMessage != null) {
                errorMessage.setText("地图初始化失败，请检查网络连接和权限设置");
            }
            return view;
        }
    }

    /**
     * 设置地图功能禁用视图
     */
    private void setupDisabledView(View view) {
        // Both views are looked up and null-checked, so the disabled layout may leave out either
        // one.
        TextView errorMessage = view.findViewById(R.id.errorMessage);
        Button enableButton = view.findViewById(R.id.enableButton);
        
        if (errorMessage != null) {
            errorMessage.setText("地图功能需要您同意隐私政策才能使用\n\n" +
                    "地图功能需要收集位置信息和设备标识符，\n并使用百度地图SDK提供服务");
        }
        
        if (enableButton != null) {
            // Stores the agreement as "privacy_agreed" in "app_settings", the same flag onResume
            // compares with the feature state. The SDKs are then initialised before the
            // replacement fragment is created, so the new fragment's onCreateView runs after that
            // setup.
            enableButton.setOnClickListener(v -> {
                // 设置隐私政策已同意标志
                SharedPreferences prefs = requireActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // following onResume check already reads true.
                prefs.edit().putBoolean("privacy_agreed", true).apply();
                
                // 初始化SDK
                MyApplication.initSDKsAfterPrivacyAgreed();
                
                // 重新加载地图Fragment，并刷新HomeActivity中的Fragment引用
                if (getActivity() instanceof HomeActivity) {
                    // 重新创建MapFragment
                    MapFragment newMapFragment = new MapFragment();
                    // 替换当前Fragment
                    requireActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .remove(this)
                            .add(R.id.fragment_container, newMapFragment)
                            .commit();
                    
                    // 更新HomeActivity中的Fragment引用
                    ((HomeActivity) getActivity()).updateMapFragment(newMapFragment);
                }
            });
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it
     * is absent, and the method then returns 0 pixels.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The options are handled by index: 0 this month, 1 last month, 2 this year, 3 last year, 4 a
     * custom range.
     */
    private void showDateFilter() {
        String[] options = {"本月", "上月", "今年", "去年", "自定义范围"};

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setItems(options, (dialog, which) -> {
            // Starts from today at 00:00:00.000; each preset then moves to the first day of its
            // period and derives the end as one period later minus one second.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            switch (which) {
                case 0: {  // 本月
                    // For a current date of 15 March the range becomes 1 March 00:00:00 to 1 April
                    // minus one second, that is 31 March 23:59:59.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.SECOND, -1);
                    endDate = calendar.getTime();
                    break;
                }
                case 1: {  // 上月
                    // The month is stepped back before the day is set to 1; Calendar clamps the
                    // day when needed, for example 31 March minus one month gives the end of
                    // February, and day 1 then gives 1 February. In January this step moves into
                    // December of the previous year.
                    calendar.add(Calendar.MONTH, -1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.SECOND, -1);
                    endDate = calendar.getTime();
                    break;
                }
                case 2: {  // 今年
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.YEAR, 1);
                    calendar.add(Calendar.SECOND, -1);
                    endDate = calendar.getTime();
                    break;
                }
                case 3: {  // 去年
                    // For a current year Y, the range runs from 1 Jan Y-1 00:00:00 to 31 Dec Y-1
                    // 23:59:59.
                    calendar.add(Calendar.YEAR, -1);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.YEAR, 1);
                    calendar.add(Calendar.SECOND, -1);
                    endDate = calendar.getTime();
                    break;
                }
                case 4: {  // 自定义范围
                    // The custom picker stores its own range and reloads on confirm, so this
                    // handler returns without reloading.
                    showCustomDatePicker();
                    return;
                }
            }

            // 重新加载数据
            try {
                // A failure here is wrapped in a RuntimeException and thrown out of the dialog
                // callback.
                loadDiariesAndShowOnMap();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        builder.show();
    }

    /**
     * Edits copies of the current range in two Calendars and writes startDate and endDate only
     * when the user confirms; cancelling leaves the active range unchanged.
     */
    private void showCustomDatePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_date_range_picker, null);
        builder.setView(dialogView);
        
        TextView startDateText = dialogView.findViewById(R.id.startDateText);
        TextView endDateText = dialogView.findViewById(R.id.endDateText);
        Button startDateButton = dialogView.findViewById(R.id.startDateButton);
        Button endDateButton = dialogView.findViewById(R.id.endDateButton);
        
        // 初始化日历
        final Calendar startCalendar = Calendar.getInstance();
        final Calendar endCalendar = Calendar.getInstance();
        
        // 设置默认值
        if (startDate != null) {
            // Preloads the pickers with the active range; a null bound leaves that picker at the
            // current time.
            startCalendar.setTime(startDate);
        }
        if (endDate != null) {
            endCalendar.setTime(endDate);
        }
        
        // 格式化显示
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        startDateText.setText(sdf.format(startCalendar.getTime()));
        endDateText.setText(sdf.format(endCalendar.getTime()));
        
        // 设置开始日期选择器
        startDateButton.setOnClickListener(v -> {
            DatePickerDialog startPicker = new DatePickerDialog(
                    requireContext(),
                    (view, year, month, dayOfMonth) -> {
                        // The previous value is saved so a rejected date can be restored exactly,
                        // including its time of day.
                        long previousStart = startCalendar.getTimeInMillis();
                        startCalendar.set(Calendar.YEAR, year);
                        startCalendar.set(Calendar.MONTH, month);
                        startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        
                        // 确保开始日期不晚于结束日期
                        if (startCalendar.after(endCalendar)) {
                            startCalendar.setTimeInMillis(previousStart);
                            Toast.makeText(requireContext(), "开始日期不能晚于结束日期", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        startDateText.setText(sdf.format(startCalendar.getTime()));
                    },
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH)
            );
            startPicker.show();
        });
        
        // 设置结束日期选择器
        endDateButton.setOnClickListener(v -> {
            DatePickerDialog endPicker = new DatePickerDialog(
                    requireContext(),
                    (view, year, month, dayOfMonth) -> {
                        // As with the start date, the previous value is saved so a rejected end
                        // date leaves the calendar as it was.
                        long previousEnd = endCalendar.getTimeInMillis();
                        endCalendar.set(Calendar.YEAR, year);
                        endCalendar.set(Calendar.MONTH, month);
                        endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        
                        // 确保结束日期不早于开始日期
                        if (endCalendar.before(startCalendar)) {
                            endCalendar.setTimeInMillis(previousEnd);
                            Toast.makeText(requireContext(), "结束日期不能早于开始日期", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        endDateText.setText(sdf.format(endCalendar.getTime()));
                    },
                    endCalendar.get(Calendar.YEAR),
                    endCalendar.get(Calendar.MONTH),
                    endCalendar.get(Calendar.DAY_OF_MONTH)
            );
            endPicker.show();
        });
        
        // 确认按钮
        builder.setPositiveButton("确认", (dialog, which) -> {
            // Resets the start's time to midnight so the range begins at the very start of the
            // chosen day.
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            startDate = startCalendar.getTime();
            
            // 设置结束日期为当天的23:59:59
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            endDate = endCalendar.getTime();
            
            // 重新加载数据
            try {
                // Unlike the preset path, a failure here is logged and shown to the user as a
                // toast.
                loadDiariesAndShowOnMap();
            } catch (Exception e) {
                Log.e(TAG, "加载日记数据失败", e);
                Toast.makeText(requireContext(), "加载数据失败: " + e.getMessage(), 
                        Toast.LENGTH_SHORT).show();
            }
        });
        
        // 取消按钮
        builder.setNegativeButton("取消", null);
        
        // 显示对话框
        builder.create().show();
    }

    /**
     * Rebuilds all markers from scratch: it clears the map, queries the range, groups diaries by
     * rounded position, adds one marker per group and recentres. It uses baiduMap and diaryDao
     * directly, so it needs the map setup from onCreateView to have run.
     */
    private void loadDiariesAndShowOnMap() throws Exception {
        // 检查地图功能是否启用
        if (!MyApplication.isFeatureEnabled("map")) {
            // Returns quietly when the feature is off, leaving the map as it is.
            return;
        }
        
        // 清除地图上的标记
        baiduMap.clear();
    
        // 获取日记数据
        diaryList = diaryDao.getDiariesBetweenDates(startDate, endDate);
        // 使用经纬度作为key来分组日记
        Map<String, List<Diary>> locationGroups = new HashMap<>();
    
        // 先有初始标记点(确保标记先显示出来)
        for (Diary diary : diaryList) {
            // 确保有经纬度数据
            if (diary.getLat() == null || diary.getLat().isEmpty() || 
                    diary.getLon() == null || diary.getLon().isEmpty()) {
                // Diaries lacking either coordinate are skipped and do not affect the view bounds.
                continue;
            }
    
            // Coordinates are stored as strings; a value that does not parse is logged and only
            // that diary is skipped.
            try {
                // 尝试解析经纬度字符串为double
                double lat = Double.parseDouble(diary.getLat());
                double lng = Double.parseDouble(diary.getLon());
    
                // 忽略无效的经纬度
                if (lat == 0 && lng == 0) {
                    // The point (0, 0) is treated as a missing position; a diary with only one
                    // zero coordinate is still placed.
                    continue;
                }

                // 将经纬度组合成字符串作为key（固定使用点作为小数分隔符）
                String key = String.format(Locale.US, "%.2f,%.2f", lat, lng);
                // Rounding to two decimals puts nearby diaries under one marker; for example
                // 39.9151,116.4039 and 39.9180,116.4021 both give the key "39.92,116.40".
                Log.d(TAG, "loadDiariesAndShowOnMap: "+key);
                // Within a group, diaries keep their query order, so the first diary returned for
                // a position supplies that marker's title and image.
                locationGroups.computeIfAbsent(key, k -> new ArrayList<>()).add(diary);
                
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid latitude or longitude format for diary: " + diary.getTitle(), e);
            }
        }
    
        // With no placeable diary, the map is centred on the user instead of being fitted to
        // markers.
        if (locationGroups.isEmpty()) {
            showUserLocation();
            return;
        }
    
        Log.d(TAG, "locationGroups: "+locationGroups.keySet());
    
        // 遍历所有位置组，添加标记并获取经纬度范围
        double minLat = Double.MAX_VALUE;
        // -Double.MAX_VALUE is used rather than Double.MIN_VALUE, which is the smallest positive
        // value, so the first point always raises the maxima even for negative coordinates.
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
    
        // HashMap iteration order is unspecified, so markers are added in no fixed order; the
        // bounds do not depend on that order.
        for (Map.Entry<String, List<Diary>> entry : locationGroups.entrySet()) {
            // 从entry的key解析经纬度
            String[] coords = entry.getKey().split(",");
            // Keys are built above as "lat,lng", so parsing them back yields the rounded
            // coordinates; each marker sits at the rounded point, not at a diary's exact position.
            if (coords.length != 2) {
                Log.e(TAG, "Invalid location key format: " + entry.getKey());
                continue;
            }
    
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(coords[0]);
                lng = Double.parseDouble(coords[1]);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Failed to parse latitude/longitude from key: " + entry.getKey(), e);
                continue;
            }
    
            // 更新经纬度范围
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lng);
            maxLon = Math.max(maxLon, lng);
            
            // 创建标记点
            LatLng point = new LatLng(lat, lng);
            // No group list is empty, because computeIfAbsent is always followed by adding a diary
            // to the list.
            Diary firstDiary = entry.getValue().get(0);
            
            // 创建自定义View标记，先不加载图片
            View markerView = createMarkerViewInitial(firstDiary);
    
            // 将View转换为Bitmap Descriptor
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromView(markerView);
    
            // 创建标记选项
            MarkerOptions option = new MarkerOptions()
                    .position(point)
                    .icon(markerIcon)
                    .draggable(false);
    
            // 创建 Bundle 并存储日记列表
            Bundle bundle = new Bundle();
            // The click listener reads this list back under the same "diaries" key.
            bundle.putSerializable("diaries", new ArrayList<>(entry.getValue()));
    
            // 添加标记点并附加日记列表
            Marker marker = (Marker) baiduMap.addOverlay(option);
            // The extra info can only be attached to the Marker returned by addOverlay, so it is
            // set after adding.
            marker.setExtraInfo(bundle);
            
            // 异步加载图片并更新标记
            loadAndApplyMarkerImageAsync(firstDiary, marker);
        }
    
        // 调整地图显示区域以包含所有标记
        adjustMapRegion(minLat, maxLat, minLon, maxLon);
    }
    
    /**
     * 创建初始的自定义标记View，显示默认图片
     */
    private View createMarkerViewInitial(Diary diary) {
        // 加载布局
        View markerView = LayoutInflater.from(requireContext()).inflate(
                R.layout.map_marker_layout, null);

        // Builds the first icon with a placeholder image so the marker appears at once;
        // loadAndApplyMarkerImageAsync swaps in the real image later.
        ImageView markerImage = markerView.findViewById(R.id.markerImage);
        TextView markerTitle = markerView.findViewById(R.id.markerTitle);

        // 设置固定大小
        float density = getResources().getDisplayMetrics().density;
        // Sizes are converted from dp to pixels with the screen density and the cast drops
        // fractions; at density 2.0 the view is 160 by 220 px and the image 140 px.
        int width = (int) (80 * density); // 80dp
        int height = (int) (110 * density); // 110dp
        // The view is inflated with no parent and so has no layout params of its own; these give
        // it a fixed size before it is turned into a bitmap.
        markerView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        
        // 设置图片大小固定
        int imageSize = (int) (70 * density);
        ViewGroup.LayoutParams imgParams = markerImage.getLayoutParams();
        imgParams.width = imageSize;
        imgParams.height = imageSize;
        markerImage.setLayoutParams(imgParams);
        
        // 设置文本
        markerTitle.setText(diary.getTitle());
        markerTitle.setTextSize(10); // 减小文字大小
        // The image stays visible in both cases below, because both branches set the same
        // placeholder.
        markerImage.setVisibility(View.VISIBLE);
        
        // 设置占位图片
        if (diary.getImages() != null && !diary.getImages().isEmpty()) {
            // 使用 fengmian 作为加载中的占位图
            markerImage.setImageResource(R.mipmap.fengmian);
        } else {
            // 使用 fengmian 作为无图片时的占位图
            markerImage.setImageResource(R.mipmap.fengmian);
        }

        return markerView;
    }

    /**
     * 异步加载图片并更新标记
     */
    private void loadAndApplyMarkerImageAsync(Diary diary, Marker marker) {
        // 如果日记有图片，则异步加载第一张
        if (diary.getImages() != null && !diary.getImages().isEmpty()) {
            // Only the first image path is used; diaries with no images keep the icon from
            // createMarkerViewInitial.
            String imagePath = diary.getImages().get(0);
            
            // 创建新的View用于更新
            View markerView = LayoutInflater.from(requireContext()).inflate(
                    R.layout.map_marker_layout, null);

            ImageView markerImage = markerView.findViewById(R.id.markerImage);
            TextView markerTitle = markerView.findViewById(R.id.markerTitle);

            // 设置固定大小
            float density = getResources().getDisplayMetrics().density;
            // These sizes repeat those in createMarkerViewInitial; if the two sets differ, the
            // icon changes size when the image arrives.
            int width = (int) (80 * density);
            int height = (int) (110 * density);
            markerView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            
            // 设置图片大小固定
            int imageSize = (int) (70 * density);
            ViewGroup.LayoutParams imgParams = markerImage.getLayoutParams();
            imgParams.width = imageSize;
            imgParams.height = imageSize;
            markerImage.setLayoutParams(imgParams);
            
            // 设置文本
            markerTitle.setText(diary.getTitle());
            markerTitle.setTextSize(10);
            markerImage.setVisibility(View.VISIBLE);
            
            // 先设置占位图
            markerImage.setImageResource(R.mipmap.rijiyuan);
            
            // 异步加载图片
            Glide.with(requireContext())
                    .asBitmap()
                    .load(imagePath)
                    .error(R.mipmap.rijiyuan)
                    .into(new CustomTarget<Bitmap>() {
                        // Runs on the main thread once Glide has decoded the bitmap; the same
                        // markerView is redrawn with it and turned into a new descriptor.
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, 
                                                 @Nullable Transition<? super Bitmap> transition) {
                            // 设置加载好的图片
                            markerImage.setImageBitmap(resource);
                            
                            // 生成新的标记图标
                            final BitmapDescriptor updatedIcon = BitmapDescriptorFactory.fromView(markerView);
                            
                            // 更新标记图标
                            if (marker != null) {
                                try {
                                    // A late callback can target a marker that a later load has
                                    // already cleared from the map; an IllegalArgumentException
                                    // here is only logged.
                                    marker.setIcon(updatedIcon);
                                } catch (IllegalArgumentException e) {
                                    Log.e(TAG, "Failed to set marker icon, marker might have been removed.", e);
                                }
                            }
                        }

                        // Called when Glide releases the request; the given placeholder, or
                        // rijiyuan when none is given, is drawn back into the marker icon.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // 加载被清除，设置占位图
                            markerImage.setImageDrawable(placeholder != null ? placeholder : 
                                    getResources().getDrawable(R.mipmap.rijiyuan, requireContext().getTheme()));
                                    
                            // 更新标记为占位图版本
                            final BitmapDescriptor defaultIcon = BitmapDescriptorFactory.fromView(markerView);
                            if (marker != null) {
                                try {
                                    marker.setIcon(defaultIcon);
                                } catch (IllegalArgumentException e) {
                                    Log.e(TAG, "Failed to set placeholder marker icon on load cleared.", e);
                                }
                            }
                        }
                        
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // With error() set above, Glide passes that image here as
                            // errorDrawable; the null case falls back to the same rijiyuan image.
                            super.onLoadFailed(errorDrawable);
                            
                            // 加载失败，设置错误图或保持占位图
                            markerImage.setImageDrawable(errorDrawable != null ? errorDrawable : 
                                    getResources().getDrawable(R.mipmap.rijiyuan, requireContext().getTheme()));
                                    
                            // 更新标记为错误图版本
                            final BitmapDescriptor errorIcon = BitmapDescriptorFactory.fromView(markerView);
                            if (marker != null) {
                                try {
                                    marker.setIcon(errorIcon);
                                } catch (IllegalArgumentException e) {
                                    Log.e(TAG, "Failed to set error marker icon on load failed.", e);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Centres the map when no diary has a position: on the default point when the location feature
     * is off, on a live fix when permission is held, and otherwise after a rationale shown at most
     * once.
     */
    private void showUserLocation() throws Exception {
        // 检查定位功能是否启用
        if (!MyApplication.isFeatureEnabled("location")) {
            // 如果定位功能未启用，显示默认地图位置
            showDefaultLocation();
            return;
        }
        
        if (hasLocationPermission()) {
            startLocationClient();
        } else if (!locationRationaleShown) {
            // 在请求权限前显示权限说明对话框
            locationRationaleShown = true;
            showLocationPermissionRationale();
        }
    }

    /**
     * 显示位置权限说明对话框
     */
    private void showLocationPermissionRationale() {
        // The dialog cannot be dismissed by tapping outside it, so the user must pick one of its
        // two buttons.
        new AlertDialog.Builder(requireContext())
                .setTitle("需要位置权限")
                .setMessage("地图功能需要访问您的位置信息，以便：\n\n" +
                           "1. 在地图上显示您的当前位置\n" +
                           "2. 记录日记时标记位置信息\n" +
                           "3. 提供基于位置的天气信息\n\n" +
                           "我们仅在您使用地图功能时访问位置信息，且不会将此信息用于其他目的。")
                .setPositiveButton("授权", (dialog, which) -> {
                    // 用户同意后请求权限
                    requestLocationPermission();
                })
                .setNegativeButton("暂不授权", (dialog, which) -> {
                    // Declining centres the map on the default point and does not request the
                    // permission.
                    try {
                        // 用户拒绝后显示默认位置，不再请求权限
                        showDefaultLocation();
                    } catch (Exception e) {
                        Log.e(TAG, "显示默认位置失败", e);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private boolean hasLocationPermission() {
        // Only ACCESS_FINE_LOCATION is checked, which is also the only permission that
        // requestLocationPermission asks for.
        return ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission() {
        // The fragment's own requestPermissions sends the result to this fragment's
        // onRequestPermissionsResult with the same request code.
        requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                LOCATION_PERMISSION_REQUEST_CODE);
    }

    /**
     * Failures while creating or starting the client fall back to the default location.
     */
    private void startLocationClient() {
        try {
            // A new client is created on each call, after the previous one is stopped. Failures fall
            // back to the default location.
            if (locationClient != null) {
                locationClient.stop();
            }
            locationClient = new LocationClient(requireContext());
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            // Asks for coordinates in the bd09ll system so the fix can be passed straight to
            // LatLng on this map.
            option.setCoorType("bd09ll");
            locationClient.setLocOption(option);

            locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // The first fix moves the camera there at zoom 15 and stops the client, so
                    // each start leads to a single recentre.
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                    // 移动地图视图到用户位置
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(latLng).zoom(15f);
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

                    // 停止定位
                    locationClient.stop();
                }

            });

            locationClient.start();
        } catch (Exception e) {
            Log.e(TAG, "获取位置信息失败", e);
            showDefaultLocation();
        }
    }

    /**
     * Zoom 12 shows a wider area than the zoom 15 used for a live fix.
     */
    private void showDefaultLocation() {
        // 默认位置，例如北京
        LatLng defaultLocation = new LatLng(39.915, 116.404);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(defaultLocation).zoom(12f);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, 
                                         int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array is treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    startLocationClient();
                } catch (Exception e) {
                    Log.e(TAG, "权限获取后启动定位失败", e);
                    showDefaultLocation();
                }
            } else {
                // 检查用户是否选择了"不再询问"
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // 用户选择了"不再询问"，显示说明并提供前往设置按钮
                    new AlertDialog.Builder(requireContext())
                            .setTitle("位置权限已被禁用")
                            .setMessage("您已禁用位置权限并选择了不再询问,要启用此功能，请前往设置页面手动授予权限。")
                            .setPositiveButton("前往设置", (dialog, which) -> {
                                // After a denial, a false shouldShowRequestPermissionRationale
                                // means the system will not show the request again, so this button
                                // opens the app's details page in system settings, addressed by a
                                // package: URI.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            })
                            .setNegativeButton("继续使用（功能受限）", (dialog, which) -> {
                                try {
                                    showDefaultLocation();
                                } catch (Exception e) {
                                    Log.e(TAG, "显示默认位置失败", e);
                                }
                            })
                            .show();
                } else {
                    // 用户拒绝了权限但未选择"不再询问"，显示警告对话框
                    new AlertDialog.Builder(requireContext())
                            .setTitle("位置权限很重要")
                            .setMessage("没有位置权限，您将无法在地图上看到自己的位置，也无法在日记中自动添加位置信息。\n\n" +
                                    "您仍然可以使用地图查看已有日记的位置。")
                            .setPositiveButton("重新授权", (dialog, which) -> {
                                // Asks again; the new result comes back to this method and goes
                                // through the same branches.
                                requestLocationPermission();
                            })
                            .setNegativeButton("继续使用（功能受限）", (dialog, which) -> {
                                try {
                                    showDefaultLocation();
                                } catch (Exception e) {
                                    Log.e(TAG, "显示默认位置失败", e);
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * 调整地图显示区域以包含所有标记
     */
    private void adjustMapRegion(double minLat, double maxLat, double minLon, double maxLon) {
        // 计算中心点
        final LatLng center = new LatLng(
                (minLat + maxLat) / 2,
                (minLon + maxLon) / 2
        );

        // 计算缩放级别
        double latDelta = maxLat - minLat;
        // The map is centred on the midpoint of the bounding box of all marker positions.
        double lonDelta = maxLon - minLon;
        double maxDelta = Math.max(Math.abs(latDelta), Math.abs(lonDelta));

        // 根据经纬度范围动态计算缩放级别
        float zoom;
        // maxDelta is 0 only when every diary falls under one rounded key, so a single marker gets
        // a fixed zoom.
        if (maxDelta == 0) {
            // 只有一个点的情况
            zoom = 13f;
        } else {
            // 多个点的情况，根据范围大小计算合适的缩放级别
            zoom = (float) (13 - (Math.log(maxDelta) / Math.log(2)));
            // 限制缩放级别在合理范围内
            zoom = Math.min(zoom, 15f);
            // Each doubling of the span lowers the zoom by one: a span of 1 degree gives 13, 0.25
            // gives 15 and 1024 gives 3. Spans below 0.25, down to the 0.01 left by rounding, are
            // capped at 15, and those above 1024 at 3.
            zoom = Math.max(zoom, 3f);
        }

        // 创建地图状态更新
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(center).zoom(zoom);

        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build());

        // 动画显示更新
        baiduMap.animateMapStatus(mapStatusUpdate);
    }

    // 创建自定义标记View
    private View createMarkerView(Diary diary) {
        // Glide.with(this) ties the request to this fragment's lifecycle, and the image is loaded
        // into the view asynchronously after the view is returned.
        View markerView = LayoutInflater.from(requireContext()).inflate(
                R.layout.map_marker_layout, null);

        ImageView imageView = markerView.findViewById(R.id.markerImage);
        TextView textView = markerView.findViewById(R.id.markerTitle);

        // 如果有图片，显示第一张
        if (diary.getImages() != null && !diary.getImages().isEmpty()) {
            String imagePath = diary.getImages().get(0);
            imageView.setVisibility(View.VISIBLE);
            Log.d(TAG, "createMarkerView: "+imagePath);
            Log.d(TAG, "imageView=====: "+imageView);
            Glide.with(this)
                    .load(imagePath)
                    .placeholder(R.mipmap.rijiyuan)  // 确保添加占位图资源
                    .into(imageView);
        }
        textView.setText(diary.getTitle());

        return markerView;
    }

    /**
     * Sorts the given list in place by getCreateDate, newest first, and then hands it to the
     * adapter; the parameter shadows the diaryList field.
     */
    private void showDiaryBottomSheet(List<Diary> diaryList) {
        // 确保只创建一次BottomSheetDialog实例
        if (bottomSheetDialog == null) {
            // Built only on the first tap; later taps reuse the same dialog and adapter, which is
            // first given null and then the new list.
            bottomSheetDialog = new BottomSheetDialog(requireContext());
            View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_diary_list, null);

            mapdiaryRecyclerView = bottomSheetView.findViewById(R.id.mapdiaryRecyclerView);
            mapdiaryRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

            // 初始化适配器
            diaryMapAdapter = new DiaryMapAdapter();
            mapdiaryRecyclerView.setAdapter(diaryMapAdapter);

            bottomSheetDialog.setContentView(bottomSheetView);
        }

        // 清空旧的日记列表
        diaryMapAdapter.setDiaries(null);

        // 按创建时间降序排序（最新的在前面）
        Collections.sort(diaryList, (diary1, diary2) ->
                diary2.getCreateDate().compareTo(diary1.getCreateDate()));

        // 设置日记列表数据
        diaryMapAdapter.setDiaries(diaryList);

        // 显示底部弹窗
        bottomSheetDialog.show();
    }

    /**
     * A mismatch between privacy_agreed and the map feature state means the layout showing is the
     * wrong one, so the fragment replaces itself with a new instance and stops.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // 检查隐私权政策是否同意状态是否与当前显示的Fragment一致
        SharedPreferences prefs = requireActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean privacyAgreed = prefs.getBoolean("privacy_agreed", false);
        boolean isMapEnabled = MyApplication.isFeatureEnabled("map");
        
        // 如果隐私权政策状态和当前显示的Fragment不一致，替换为正确的Fragment
        if (privacyAgreed != isMapEnabled && getActivity() != null) {
            if (getActivity() instanceof HomeActivity) {
                // 重新创建合适的Fragment
                MapFragment newFragment = new MapFragment();
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .add(R.id.fragment_container, newFragment)
                        .commit();
                
                // 更新HomeActivity中的引用
                ((HomeActivity) getActivity()).updateMapFragment(newFragment);
            }
            // The replacement builds its own view, so this instance does no map work.
            return; // 退出方法，让新的Fragment接管
        }
        
        // 只有在功能启用时才执行地图相关操作
        if (isMapEnabled && mapView != null) {
            try {
                // The MapView is given the fragment's resume, and each resume queries the range
                // again, so the markers match the database at that moment.
                mapView.onResume();
                loadDiariesAndShowOnMap();
            } catch (Exception e) {
                Log.e(TAG, "加载日记数据失败", e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mapView is null on the disabled layout, so the pause is only forwarded when a map
        // exists.
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (locationClient != null) {
            // Stops a client that may still be waiting for its first fix, since the listener only
            // stops it once a location arrives.
            locationClient.stop();
        }
    }
}
