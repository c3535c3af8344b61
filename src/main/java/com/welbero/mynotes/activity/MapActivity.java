/*
 * Shows diaries as markers on a Baidu map and previews a tapped diary's day in a pager. onCreate
 * wires the back action, loads every diary from DiaryDao, and adds a marker for each one whose
 * stored latitude and longitude are non-null and not both zero. Each marker carries its Diary in a
 * Bundle, which the click listener reads back to fill the ViewPager2. The MapView's lifecycle is
 * forwarded from onResume, onPause and onDestroy.
 */
package com.welbero.mynotes.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.hjq.bar.TitleBar;
import com.welbero.mynotes.R;
import com.welbero.mynotes.adapter.DiaryPagerAdapter;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapActivity extends AppCompatActivity {
    private MapView mapView;
    private BaiduMap baiduMap;
    private ViewPager2 diaryPager;
    private DiaryDao diaryDao;
    private List<Diary> diaryList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        
        // 初始化视图
        mapView = findViewById(R.id.mapView);
        diaryPager = findViewById(R.id.diaryPager);
        TitleBar titleBar = findViewById(R.id.titleBar);
        
        titleBar.getLeftView().setOnClickListener(v -> finish());
        
        // 初始化百度地图
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        
        // 初始化数据
        diaryDao = new DiaryDao(new DatabaseHelper(this));
        // Must run after baiduMap is assigned above, because it adds overlays to that map.
        loadDiaryMarkers();
        
        // 设置markerClickListener
        baiduMap.setOnMarkerClickListener(marker -> {
            // Every marker added in loadDiaryMarkers has a Bundle holding its Diary under the key
            // "diary", so this lookup matches that key.
            Diary diary = (Diary) marker.getExtraInfo().get("diary");
            showDiaryPager(diary);
            // Returning true reports the marker click as handled.
            return true;
        });
    }
    
    private void loadDiaryMarkers() {
        diaryList = diaryDao.getAllDiaries();
        for (Diary diary : diaryList) {
            // Coordinates are stored as strings and parsed into doubles here; a diary with either
            // value null gets no marker.
            if (diary.getLat() != null && diary.getLon() != null) {
                LatLng point = new LatLng(
                    Double.parseDouble(diary.getLat()),
                    Double.parseDouble(diary.getLon())
                );
                // DiaryDao reads a missing location as 0.0/0.0, which is no place to mark.
                if (point.latitude == 0 && point.longitude == 0) {
                    continue;
                }
                
                // 使用日记的第一张图片作为marker的icon
                BitmapDescriptor icon = null;
                if (diary.getImages() != null && !diary.getImages().isEmpty()) {
                    // 加载第一张图片作为marker显示
                    icon = BitmapDescriptorFactory.fromPath(diary.getImages().get(0));
                } else {
                    // 如果没有图片，使用默认icon
                    icon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher);
                }
                
                MarkerOptions markerOptions = new MarkerOptions()
                    .position(point)
                    .icon(icon);
                
                Marker marker = (Marker) baiduMap.addOverlay(markerOptions);
                Bundle bundle = new Bundle();
                // Bundle.putSerializable only accepts a Serializable value, so Diary must
                // implement it for this line to compile.
                bundle.putSerializable("diary", diary);
                marker.setExtraInfo(bundle);
            }
        }
    }
    
    private void showDiaryPager(Diary diary) {
        // Turns the diary's creation instant into a calendar date in the device's time zone, so a
        // diary saved at 23:30 local time still maps to that local day.
        LocalDate date = diary.getCreateDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        Map<LocalDate, List<Diary>> diaryMap = new HashMap<>();
        // The pager map holds a single entry: the tapped diary's date and all diaries on that date
        // from the DAO.
        diaryMap.put(date, diaryDao.getDiariesByDate(date));
        diaryPager.setAdapter(new DiaryPagerAdapter(this, diaryMap, date));
        // Jumps to page index 1 without a scroll animation; what that page shows is decided by
        // DiaryPagerAdapter.
        diaryPager.setCurrentItem(1, false);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle calls forwarded to pause, resume and release its
        // rendering.
        mapView.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
