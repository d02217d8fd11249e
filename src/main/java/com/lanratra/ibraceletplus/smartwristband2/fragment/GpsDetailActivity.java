/*
 * Shows one recorded GPS run: summary figures worked out from the intent extras (distance in
 * metres, time in seconds, start and stop timestamps), the route drawn on a Google or a Baidu map,
 * and a heart-rate chart built from readings stored locally between start and stop. onCreate reads
 * the extras and loads the route points before inflating the layout. initView binds views and
 * wires the tab strip and the share button, and init then fills the figures, picks the map
 * provider and builds the chart. Route drawing waits for the chosen map's ready or loaded
 * callback. iShow holds the selected tab, which also decides how sharing captures the screen.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryDetailInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryDetailInfoList;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.ScreenShot;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class GpsDetailActivity extends BleFragmentActivity {

	private LinearLayout llNavBar;
	private LinearLayout llShow;
	private LinearLayout llDetail;
	private LinearLayout llTrace;
	private LinearLayout llHeart;
	private LinearLayout llShare;
	private TextView tvDate;
	private TextView tvTotalDistance;
	private TextView tvTotalDistanceUnit;
	private TextView tvPace;
	private TextView tvPaceUnit;
	private TextView tvTotalTime;
	private TextView tvRunningCalories;
	private TextView tvHeartAvg;
	private TextView tvHeartMax;
	private LineChartView lcvHeart;

	private TextView tvDateD;
	private TextView tvDistanceD;
	private TextView tvDistanceUnitD;
	private TextView tvTime;
	private TextView tvPaceD;
	private TextView tvPaceUnitD;
	private TextView tvCalor;
	private TextView tvSpeed;
	private TextView tvSpeedUnit;
	private TextView tvStep;
	private TextView tvStride;
	private TextView tvStrideUnit;
    private MapView mMapView;
	private BaiduMap         mBaiduMap;

	private GoogleMap googleMap;

	private int pathWidth;
	private float density;

	/**
	 * Grouped with two decimals, so 1234.5 formats as "1,234.50"; reused for speed values.
	 */
	DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
	private RunningHistoryDetailInfoList detailInfos;
	private String uid = "";
	private String macid = "";
	private Integer distanceUnit;
	private Float weight;
	/**
	 * Route in Baidu coordinates, filled only by loadRunningHistoryDetailData and used for the
	 * polyline and the start marker.
	 */
	ArrayList<LatLng> pts = new ArrayList<LatLng>();
	private String running_id;
	private long totaldistance;
	private long totaltime;
	private String startTime;
	DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");
	private String stopTime;

	/**
	 * Receives the Baidu map's rendered bitmap asynchronously after mBaiduMap.snapshot and shares
	 * it, passing the nav bar height along to ScreenShot.
	 */
	BaiduMap.SnapshotReadyCallback mapSnapshotCallback = new BaiduMap.SnapshotReadyCallback() {
		@Override
		public void onSnapshotReady(Bitmap bitmap) {
			int height = llNavBar.getHeight();
			ScreenShot.shareWithBitmap(GpsDetailActivity.this,bitmap,"",height);
		}
	};

	/**
	 * Index of the selected child of llShow: 0 shows the trace panel, 1 the detail panel; starts
	 * at 0, so the trace tab is the initial selection.
	 */
	private int iShow = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bStopService = false;

		density = getResources().getDisplayMetrics().density;
		// Route line width of 4 dp in pixels, e.g. density 2.0 gives 8 px.
		pathWidth = (int) (4 * density);

		// The starting intent must carry these extras; init parses starttime and stoptime with the
		// "yyyy-MM-dd HH:mm:ss" pattern.
		Bundle bn = getIntent().getExtras();

		running_id = bn.getString("running_id");
		startTime = bn.getString("starttime");
		totaltime = bn.getLong("totaltime");
		totaldistance = bn.getLong("totaldistance");
		stopTime = bn.getString("stoptime");

		detailInfos = IBraceletplusSQLiteHelper
				.getRunningHistoryDetailinfo(null,running_id);

		// The layout must be set before initView looks up views, and init writes into the views
		// initView binds.
		setContentView(R.layout.activity_gps_detail);
		initView();
		init();
	}

	private void initView(){

		llNavBar = (LinearLayout) findViewById(R.id.llNavBar);

		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		llShare = (LinearLayout) findViewById(R.id.llShare);
		llShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the trace tab the map is captured through a Baidu snapshot whose result
				// arrives in mapSnapshotCallback; other tabs capture the activity window directly.
				if ( iShow == 0 ){
					mBaiduMap.snapshot(mapSnapshotCallback);
				} else {
					Bitmap bmp = ScreenShot.takeScreenShot(GpsDetailActivity.this);
					int height = llNavBar.getHeight();

					ScreenShot.shareWithBitmap(GpsDetailActivity.this, bmp, "", height);
				}
			}
		});
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvTotalDistance = (TextView) findViewById(R.id.tvDistance);
		tvTotalDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
		tvPace = (TextView) findViewById(R.id.tvPace);
		tvPaceUnit = (TextView) findViewById(R.id.tvPaceUnit);
		tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
		tvRunningCalories = (TextView) findViewById(R.id.tvRunningCalories);

		lcvHeart = (LineChartView) findViewById(R.id.lcvHeart);

		llShow = (LinearLayout) findViewById(R.id.llShow);
		llTrace = (LinearLayout) findViewById(R.id.llTrace);
		llDetail = (LinearLayout) findViewById(R.id.llDetail);

		// Each child of llShow is a RelativeLayout whose child 0 is the label and child 1 the
		// selection indicator; tapping one highlights it, dims the one at iShow, then swaps
		// panels.
		for (int i=0;i<llShow.getChildCount();i++){
			final int index = i;
			llShow.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without this return, re-tapping the selected tab would highlight it and then
					// dim it again in the next step.
					if ( index == iShow ) return;

					RelativeLayout child = (RelativeLayout) llShow.getChildAt(index);
					child.getChildAt(1).setVisibility(View.VISIBLE);
					((TextView)child.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));

					child = (RelativeLayout) llShow.getChildAt(iShow);
					child.getChildAt(1).setVisibility(View.INVISIBLE);
					((TextView)child.getChildAt(0)).setTextColor(getResources().getColor(R.color.white_60));

					iShow = index;
					// Only indexes 0 and 1 switch panels; any further child would move the
					// highlight alone.
					if ( index == 0 ){
						llTrace.setVisibility(View.VISIBLE);
						llDetail.setVisibility(View.GONE);
					}
					if (index == 1 ){
						llTrace.setVisibility(View.GONE);
						llDetail.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		tvDateD = (TextView) findViewById(R.id.tvDateD);
		tvDistanceD = (TextView) findViewById(R.id.tvDistanceD);
		tvDistanceUnitD = (TextView) findViewById(R.id.tvDistanceUnitD);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvPaceD = (TextView) findViewById(R.id.tvPaceD);
		tvPaceUnitD = (TextView) findViewById(R.id.tvPaceUnitD);
		tvCalor = (TextView) findViewById(R.id.tvCalor);
		tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvSpeedUnit = (TextView) findViewById(R.id.tvSpeedUnit);
		tvStep = (TextView) findViewById(R.id.tvStep);
		tvStride = (TextView) findViewById(R.id.tvStride);
		tvStrideUnit = (TextView) findViewById(R.id.tvStrideUnit);


		mMapView = (MapView) findViewById(R.id.bmapView);

		tvHeartAvg = (TextView) findViewById(R.id.tvHeartAvg);
		tvHeartMax = (TextView) findViewById(R.id.tvHeartMax);

		llHeart = (LinearLayout) findViewById(R.id.llHeart);
	}

	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private void init(){
		// uid and macid filter the heart readings below; macid stays "" when no device address is
		// stored.
		uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			macid = bleDeviceItem.getBleDeviceAddress();
		}
		String distanceStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"DistanceUnit", "0");
		// 0 means kilometres and 1 miles; any other value leaves unit, distance, pace, stride and
		// speed views untouched through the default branch.
		distanceUnit = Integer.valueOf(distanceStr);
		String weightStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Weight", "60");
		weight = Float.valueOf(weightStr);

		tvDate.setText(startTime);
		tvDateD.setText(startTime);

		// Stride in centimetres, default 45; it is parsed with Integer.parseInt below, so it must
		// be an integer string, and it is the divisor of the step rate.
		String stride = IBraceletplusSQLiteHelper.getRunningData(null,
				"StepStride", "45");

		// Metres per second times 3.6 gives km/h, e.g. 5000 m in 1800 s gives 10.0; with totaltime
		// 0 the float division yields Infinity, or NaN when distance is also 0.
		float speed = totaldistance * 3.6f / (float)totaltime; //km/h
		switch ( distanceUnit ){
			case 0://km
				tvTotalDistance.setText(distanceFmt.format((double)totaldistance*1.0/1000));
				tvDistanceD.setText(distanceFmt.format((double)totaldistance*1.0/1000));
				tvTotalDistanceUnit.setText(R.string.distance_unit_km);
				tvDistanceUnitD.setText(R.string.distance_unit_km);

				tvSpeedUnit.setText(R.string.gps_speed_km);
				tvStrideUnit.setText(R.string.stride_unit_cm);

				// Zero distance shows a zero pace, since the pace divides by the distance.
				if ( totaldistance  == 0 ){
					tvPace.setText("00'00\"");
					tvPaceD.setText("00'00\"");
				} else {
					// Seconds per km is totaltime * 1000 / metres, shown as minutes'seconds: 1800
					// s over 5000 m gives 360, shown as 06'00".
					double toal1 = totaltime * 1000L;
					double toal = toal1 / (double) totaldistance; // seconds/km
					tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (toal / 60L), (int) (toal % 60L)));
					tvPaceD.setText(String.format("%1$02d'%2$02d\"", (int) (toal / 60L), (int) (toal % 60L)));
				}
				tvStride.setText(stride);
				tvSpeed.setText(distanceFmt.format(speed));
				break;
			case 1://mile
				tvTotalDistance.setText(distanceFmt.format((double)totaldistance* CommonAttributes.KM2MILE*1.0/1000));
				tvDistanceD.setText(distanceFmt.format((double) totaldistance*CommonAttributes.KM2MILE*1.0 / 1000));
				tvTotalDistanceUnit.setText(R.string.distance_unit_mile);
				tvDistanceUnitD.setText(R.string.distance_unit_mile);

				tvSpeedUnit.setText(R.string.gps_speed_mi);
				tvStrideUnit.setText(R.string.stride_unit_inch);

				if ( totaldistance  == 0 ){
					tvPace.setText("00'00\"");
					tvPaceD.setText("00'00\"");
				} else {
					double toal1 = totaltime * 1000L;
					// Same formula with the distance scaled by KM2MILE, so the result is seconds
					// per mile in the same minutes'seconds format.
					double toal = toal1 / (double) (totaldistance*CommonAttributes.KM2MILE); // seconds/mi
					tvPace.setText(String.format("%1$02d'%2$02d\"", (int) (toal / 60L), (int) (toal % 60L)));
					tvPaceD.setText(String.format("%1$02d'%2$02d\"", (int) (toal / 60L), (int) (toal % 60L)));
				}

				// Stored stride is in centimetres; it is converted with CM2INCH and truncated to a
				// whole number.
				tvStride.setText( (int)(Integer.parseInt(stride) * CommonAttributes.CM2INCH)+"");
				tvSpeed.setText( distanceFmt.format(speed*CommonAttributes.KM2MILE) );
				break;
			default:
				break;
		}

		// Steps per minute = centimetres run / stride in cm / minutes. Example: 5000 m in 1800 s
		// with a 45 cm stride gives 500000*60/45/1800 = 370. When totaltime is 0 the rate shows
		// as 0.
		int step = totaltime == 0 ? 0 : (int) ((totaldistance*100L*60L) / Integer.parseInt(stride) / totaltime);
		tvStep.setText(String.valueOf(step));

		tvTotalTime.setText(DateUtil.getTime(totaltime));
		tvTime.setText(DateUtil.getTime(totaltime));

		// Kilometres times body weight times RUNNINGCALORIEQUOTE, e.g. 5000 m at the default 60
		// gives 300 times the quote.
		double calories = (double)totaldistance/1000*weight*CommonAttributes.RUNNINGCALORIEQUOTE;
		tvRunningCalories.setText(caloriesFmt.format(calories)); //kcal
		tvCalor.setText(caloriesFmt.format(calories));
		// google or baidu
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fGmap);
		// Google Maps is used only when Play services report SUCCESS and the default language is
		// not Chinese; otherwise the Baidu MapView draws the route once its map has loaded.
		if ( GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !Locale.getDefault().getLanguage().contains("zh") ) {
			mapFragment.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap googleMap) {
					// The Baidu view shares the layout with the Google fragment, so it is hidden
					// once the Google map is ready.
					mMapView.setVisibility(View.GONE);
					GpsDetailActivity.this.googleMap = googleMap;
					loadGoogle();
				}
			});
		} else {
			mMapView.showZoomControls(false);
			mBaiduMap = mMapView.getMap();

			mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					loadRunningHistoryDetailData();
				}
			});
		}

		//load heart beat history from local db
		long totalseconds = totaltime;
		// Span between stored timestamps, e.g. 10:00:00 to 10:30:00 gives 1800; on a parse failure
		// the totaltime extra is kept.
		try {
			totalseconds = (simpleDateFormat.parse(stopTime).getTime() - simpleDateFormat.parse(startTime).getTime())/1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// One slot per second from startTime to stopTime, both included, so a reading at offset k
		// lands in hecData[k]. If the stored times cannot be parsed, the size falls back to
		// totaltime as passed in the extras.
		int[] hecData = new int[(int)totalseconds + 1];
		Log.i(TAG,uid+" "+macid+" "+startTime+" "+stopTime);
		// Readings for this user and device between startTime and stopTime; only their value and
		// addDate are used.
		ArrayList<HealthDataHistoryInfoItem>list = IBraceletplusSQLiteHelper
				.getHealthDataHistoryInfosRecent(null, 2, uid, macid, startTime, stopTime);
		// avg holds the running sum until it is divided at display, where integer division
		// truncates, e.g. 70 and 71 show 70.
		int avg=0,max=0;
		for ( int i=0;i<list.size();i++ ){
			int heart = (int)list.get(i).value;
			avg += heart;
			if ( heart > max ) max = heart;
			try {
				// Offset in seconds from the start, e.g. a reading at 10:05:30 after a 10:00:00
				// start lands at 330; a parse failure leaves only the slot unset, the reading
				// still counts in avg and max.
				int index = (int) ((simpleDateFormat.parse(list.get(i).addDate).getTime() - simpleDateFormat.parse(startTime).getTime())/1000);
				hecData[index] = heart;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// With no readings the heart section is hidden and no chart is built.
		if ( list.size() > 0){
			tvHeartAvg.setText(String.valueOf(avg /list.size() ));
			tvHeartMax.setText(String.valueOf(max));

			setLineChartView(hecData);
		}else {
			llHeart.setVisibility(View.GONE);
		}
	}

	/**
	 * Seconds before the first nonzero reading are skipped; after it every second is plotted, with
	 * zero slots carrying the last reading forward, so [0,0,80,0,90] gives points (2,80), (3,80),
	 * (4,90), each labelled with its HH:mm:ss clock time.
	 */
	private void setLineChartView(int[] hecData){
		LineChartData data = new LineChartData();

		List<PointValue> values = new ArrayList<PointValue>();
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		boolean flag = false;
		int hec = 0;
		for (int j=0;j<hecData.length;j++){
			if (hecData[j] > 0){
				hec = hecData[j];
				flag = true;
			}
			if (flag){
				//added point
				PointValue pv = new PointValue(j, hec);
				values.add(pv);

				//added axis info
				String sTime = "";
				try {
					long time = simpleDateFormat.parse(startTime).getTime()+j*1000;
					Date date = new Date(time);
					sTime = simpleDateFormat.format(date);
					sTime = sTime.split(" ")[1];
				} catch (ParseException e) {
					e.printStackTrace();
				}
				AxisValue axisValue = new AxisValue(j).setLabel(sTime);
				axisValues.add(axisValue);

			}
		}

		Line line = new Line(values).setHasPoints(false);
		line.setColor(getResources().getColor(R.color.share_bg_color_heart_start));
		List<Line> lines = new ArrayList<Line>();
		lines.add(line);

		data.setLines(lines);

		data.setAxisXBottom(new Axis(axisValues).setMaxLabelChars(6));
		data.setAxisYLeft(new Axis().setHasLines(true));
		lcvHeart.setLineChartData(data);

		// Raises the top by 20% and pins the bottom at 0, so a data top of 150 gives a maximum
		// viewport of 0 to 180.
		Viewport v = lcvHeart.getCurrentViewport();
		float top = v.top;
		v.top = top*1.2f;
		v.bottom = 0;
		lcvHeart.setMaximumViewport(v);
	}

	/**
	 * Draws the route on the Baidu map from detailInfos; points with both latitude and longitude
	 * exactly 0 are skipped, and the rest are converted from COMMON coordinates into Baidu
	 * coordinates before use.
	 */
	private void loadRunningHistoryDetailData(){
		ArrayList<RunningHistoryDetailInfoItem> list = detailInfos
				.getAllItem();

		mBaiduMap.clear();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		LatLng last_ki = null;
		for ( int i=0;i<list.size();i++ ){
			RunningHistoryDetailInfoItem item = list.get(i);
			if ( item.latitude != 0.0f || item.longitude != 0.0f ){
				last_ki = new LatLng(item.latitude,item.longitude);
				//google 坐标转baidu坐标
				CoordinateConverter _converter = new CoordinateConverter();
				_converter.from(CoordinateConverter.CoordType.COMMON);
				_converter.coord(last_ki);
				LatLng _ll = _converter.convert();
				last_ki = _ll;
				builder.include(last_ki);
				pts.add(last_ki);
			}
		}
		// A polyline and start marker need at least two points; a single valid point gets only the
		// end marker.
		if ( pts.size() >= 2){
			//添加绘制一个普通折线的选项对象
			OverlayOptions mOverlayOptions = new PolylineOptions()
					.points(pts)
					.color(getResources().getColor(R.color.main_blue_bg)
					).width(pathWidth);

			//在地图上添加该折线对应的覆盖物
			mBaiduMap.addOverlay(mOverlayOptions);
			mBaiduMap.addOverlay(new MarkerOptions().position(pts.get(0))
					.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_map_strat_point)));
		}
		if ( last_ki!=null){
			BitmapDescriptor end_ki = BitmapDescriptorFactory
					.fromResource(R.mipmap.ico_map_end_point);
			OverlayOptions endoverlayopt = new MarkerOptions().position(last_ki)
					.icon(end_ki);
			mBaiduMap.addOverlay(endoverlayopt);
			// Centres on the last point at zoom 18 rather than fitting the whole route.
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(last_ki, 18.0f));
		}
	}

	/**
	 * Google counterpart of loadRunningHistoryDetailData: the same filtering, line, markers and
	 * camera move, but points stay unconverted in a local list that shadows the field pts.
	 */
	private void loadGoogle(){
		ArrayList<RunningHistoryDetailInfoItem> list = detailInfos
				.getAllItem();

		googleMap.clear();

		ArrayList<com.google.android.gms.maps.model.LatLng> pts = new ArrayList<com.google.android.gms.maps.model.LatLng>();
		com.google.android.gms.maps.model.LatLng last_ki = null;
		for ( int i=0;i<list.size();i++ ){
			RunningHistoryDetailInfoItem item = list.get(i);
			if ( item.latitude != 0.0f || item.longitude != 0.0f ){
				last_ki = new com.google.android.gms.maps.model.LatLng(item.latitude,item.longitude);
				pts.add(last_ki);
			}
		}
		if ( pts.size() >= 2 ){
			com.google.android.gms.maps.model.PolylineOptions opt = new com.google.android.gms.maps.model.PolylineOptions()
					.width(pathWidth)
					.color(getResources().getColor(R.color.main_blue_bg))
					.addAll(pts);

			googleMap.addPolyline(opt);
			googleMap
					.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
							.position(pts.get(0))
							.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
									.fromResource(R.mipmap.ico_map_strat_point)));
		}

		if (last_ki!=null) {
			googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
					.position(last_ki)
					.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
							.fromResource(R.mipmap.ico_map_end_point)));

			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(last_ki,18.0f));
		}
	}
}
