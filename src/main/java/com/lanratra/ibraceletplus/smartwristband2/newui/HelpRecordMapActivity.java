/*
 * Shows one help record's position on a Baidu map with a single marker. onCreate reads the
 * coordinates and locationwhere from the intent extras and first animates to the raw point at zoom
 * 18. It then converts the point with the SDK's CoordinateConverter, animates to the converted
 * point and marks it. onDestroy forwards the destroy call to the map view.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.lanratra.ibraceletplus.smartwristband2.R;

public class HelpRecordMapActivity extends Activity{

    private MapView mMapView = null;
    private BaiduMap mBaiduMap;
    public double latitude = 0;
    public double longitude = 0;//经纬度
    private int locationwhere = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help_record_map);

        Bundle bundle = getIntent().getExtras();
        latitude = bundle.getDouble("latitude");
        longitude = bundle.getDouble("longitude");//获得求助记录的经纬度
        locationwhere = bundle.getInt("locationwhere");

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();// 获取地图控制引擎
        // This first animation targets the unconverted coordinates. The later newLatLng update
        // moves only the centre, to the converted point, so the zoom of 18 set here is kept.
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18);
        mBaiduMap.animateMapStatus(msu);

        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
            }
        });

        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
            }
        });

        //缩放按钮中的‘+’‘-’
        mMapView.showZoomControls(false);//百度地图‘+’‘-’缩放按钮

        //求助位置的经纬度
        LatLng llA = new LatLng(latitude, longitude);

        //coordinate转换后当前经纬度
        CoordinateConverter converter = new CoordinateConverter();
        // The conversion starts from the COMMON coordinate type and yields a point in the map's
        // own system. Both the centre and the marker use desLatLng rather than llA.
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(llA);
        LatLng desLatLng = converter.convert();

        // Removes existing overlays so that only the marker added below remains.
        mBaiduMap.clear();
        //移动到求助位置
        MapStatusUpdate msuLatlng = MapStatusUpdateFactory.newLatLng(desLatLng);
        mBaiduMap.animateMapStatus(msuLatlng);

        // 构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.running_geo);
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions().position(desLatLng).icon(bitmap);
        //在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);
    }

    @Override
    protected void onDestroy() {
        // The MapView must receive the activity's destroy so it can release its map resources. It
        // is called before super.onDestroy.
        mMapView.onDestroy();
        super.onDestroy();
    }

}
