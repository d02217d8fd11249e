/*
 * Shows one help record's position on a Google map with a single marker. onCreate reads the
 * coordinates and locationwhere from the intent extras, then asks the map fragment for its map.
 * All the work happens in the anonymous callback once the map is ready: it may convert the
 * coordinates, then centres the camera at zoom 16 and adds the marker.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.util.GPSUtil;

public class HelpRecordGMapActivity extends Activity implements OnMapReadyCallback {
    public double latitude = 0;
    public double longitude = 0;//经纬度
    /**
     * If the extra is absent, getInt returns 0, and since 0 is not 1 the conversion below then
     * runs.
     */
    private int locationwhere = 1;

    private MapFragment gmapView = null;

    private GoogleMap mGoogleMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help_record_gmap);

        Bundle bundle = getIntent().getExtras();
        latitude = bundle.getDouble("latitude");
        longitude = bundle.getDouble("longitude");//获得求助记录的经纬度
        locationwhere = bundle.getInt("locationwhere");

        gmapView = (MapFragment) getFragmentManager().findFragmentById(R.id.gmapView);
        gmapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // For any locationwhere other than 1, the coordinates go through
                // GPSUtil.gcj02_To_Gps84. The fields are overwritten in place with index 0 and
                // index 1 of its result, so the original values are not kept.
                if (locationwhere != 1) {
                    double[] d = GPSUtil.gcj02_To_Gps84(latitude, longitude);
                    latitude = d[0];//wgs84  纬度(googleMap)
                    longitude = d[1];//wgs84  经度(googleMap)
                }

                // The camera update is built after any conversion, so it centres on the same point
                // the marker uses.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16);//设置缩放等级
                mGoogleMap = googleMap;

                // 移除界面中多余的部件(如放大缩小按钮，返回原来位置按钮等部件)
                mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                mGoogleMap.moveCamera(cameraUpdate);
                // Removes any markers already on the map before the single marker is added.
                mGoogleMap.clear();
                LatLng llA = new LatLng(latitude, longitude);
                mGoogleMap.moveCamera(cameraUpdate);

                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.running_geo);
                //构建MarkerOption，用于在地图上添加Marker
                MarkerOptions option = new MarkerOptions().position(llA).icon(bitmap);
                //在地图上添加Marker，并显示
                mGoogleMap.addMarker(option);
            }
        });

        // Registers the activity as a second callback. Its onMapReady below has no body, so
        // nothing more happens when it fires.
        gmapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
    }
}
