/*
 * Draws a night's sleep as a bar chart. setParams turns a map of timestamped step readings into
 * runs of consecutive slots classed as awake, light or deep, fills missing slots with gap blocks,
 * and starts an animation whose progress reveals the chart from left to right. drawChart places
 * each block at ems pixels per slot between two vertical axes, labels the start, end and
 * stage-change times, and writes the end time to an optional TextView. When a touch position is
 * set, the block under it is highlighted and its times and type go to the OnSlidingListener;
 * otherwise the listener gets empty values. The data branch of drawChart is only reached after
 * setParams, which creates the block and tick lists it reads.
 */
package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportHistoryItem;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import me.imid.view.UnitConversionUtil;

/**
 * 显示睡眠情况
 */
public class SleepBarView extends View {

	
	private Paint emptyPaint;
	private Paint deepPaint;
	private Paint lightPaint;
	private Paint awakePaint;
	private Paint paintText;
	private Paint paint_line;
	private Paint paint_Cover;
	private Paint paint_sleep_cover;
	private float TextWidth = 0f;
	private float textHeight = 0f;
 
	private ArrayList<Integer> scaleList;
	/**
	 * Blocks in time order; together their slot indices run 1, 2, 3 and so on without holes,
	 * because gaps are filled with type -1 blocks.
	 */
	private ArrayList<sleepDatablock> datablocks;
	private SleepAnimation ani;
	/**
	 * Reveal fraction from 0 to 1, reset to 0 by setParams and advanced by SleepAnimation;
	 * drawChart whites out the chart to the right of this fraction.
	 */
	private float animationProgress;
	
	private float marginLeft;
	private float marginRight;
	private float marginBottom;
	private float marginTop;
	private float canvasWideth;
	private float canvasHeight;
	int totalHeight;
	/**
	 * Number of minutePiece slots from startTime to endTime; zero or less selects the no-data
	 * drawing. E.g. 22:00 to 22:50 with 10-minute slots gives 5.
	 */
	private long piecesOfBy10Minutes = 0;
	/**
	 * Length in minutes of one reading slot, also used as the step for gap and tick calculations.
	 */
	private int minutePiece = 1;
	private TextView textView;
	/**
	 * Last drawn end time as HH:mm, shown in the TextView; stays "--" until data has been drawn.
	 */
	private String endSleeptime = "--";
	/**
	 * True while the first half-hour tick falls on :00; setParams only ever sets it to false, and
	 * drawChart uses it to pick which ticks are drawn long.
	 */
	private boolean firstDataIsZero = true;
	/**
	 * X of the current touch in view pixels; -1 means no touch, so nothing is highlighted.
	 */
	private float touchPos = -1;
	private float paintLineWideth;
	private OnSlidingListener onSlidingListener;
	private HashMap<String, SportHistoryItem> hmapHistory;
	private int mEmptyColor;
	private int mAwakeColor;
	private int mDeepColor;
	private int mLightColor;
	/**
	 * Epoch millis of the first reading and of the end of the last reading's slot; both stay 0
	 * when the map is empty.
	 */
	private long startTime;
	private long endTime;
	

	public void SetEndSleeptime(TextView text){
		this.textView = text;
	}
	public SleepBarView(final Context c, AttributeSet attrs) {
		super(c, attrs);
		initAttrs(c,attrs);
		ani = new SleepAnimation(); 
		// One-second reveal, started at the end of setParams.
		ani.setDuration((long)1*1000);
		emptyPaint = new Paint(); 
		emptyPaint.setAntiAlias(true); 
		emptyPaint.setColor(mEmptyColor); 
		emptyPaint.setStyle(Paint.Style.FILL);  


		deepPaint = new Paint(); 
		deepPaint.setAntiAlias(true); 
		deepPaint.setColor(mDeepColor); 
		deepPaint.setStyle(Paint.Style.FILL);  
		

		lightPaint = new Paint(); 
		lightPaint.setAntiAlias(true); 
		lightPaint.setColor(mLightColor); 
		lightPaint.setStyle(Paint.Style.FILL);

		awakePaint = new Paint();
		awakePaint.setAntiAlias(true);
		awakePaint.setColor(mAwakeColor);
		awakePaint.setStyle(Paint.Style.FILL);

		
		paintText = new Paint();
		paintText.setStrokeWidth(UnitConversionUtil.dp2px(2, c));
		paintText.setAntiAlias(true); // 锯齿
		paintText.setStyle(Paint.Style.FILL);
		paintText.setColor(getResources().getColor(R.color.main_text_color));
		paintText.setTextSize(UnitConversionUtil.sp2px(10, c)); // 画笔大小
	
		paintLineWideth = UnitConversionUtil.dp2px(1, c);
		paint_line = new Paint();
		paint_line.setStrokeWidth(paintLineWideth);
		paint_line.setAntiAlias(true); // 锯齿
		paint_line.setStrokeCap(Paint.Cap.ROUND);
		paint_line.setStyle(Paint.Style.FILL);
		
		paint_Cover = new Paint();
		paint_Cover.setStrokeWidth(UnitConversionUtil.dp2px(1, c));
		paint_Cover.setAntiAlias(true); // 锯齿
		paint_Cover.setColor(getResources().getColor(R.color.white));
		paint_Cover.setStyle(Paint.Style.FILL);
		
		paint_sleep_cover = new Paint();
		paint_sleep_cover.setStrokeWidth(UnitConversionUtil.dp2px(1, c));
		paint_sleep_cover.setAntiAlias(true); // 锯齿
		paint_sleep_cover.setColor(getResources().getColor(R.color.red));
		paint_sleep_cover.setStyle(Paint.Style.FILL);
		
		marginLeft = UnitConversionUtil.dp2px(20, c);
		marginRight = UnitConversionUtil.dp2px(20, c);
		marginBottom = UnitConversionUtil.dp2px(20, c);
		marginTop = UnitConversionUtil.dp2px(20, c);
		// Width of one time label, used as the space between each margin and the chart's vertical
		// axis so HH:mm labels fit beside the axes.
		TextWidth = UnitConversionUtil.getTextWidth(paintText, "00:00");
		
		Paint.FontMetricsInt fMI = paintText.getFontMetricsInt();
		// Full line height, used to drop time labels just below the bottom axis.
		textHeight = fMI.descent - fMI.ascent;	
	}
	
	private void initAttrs(Context c, AttributeSet attrs) {
		TypedArray typedArray = c.getTheme().obtainStyledAttributes(attrs,R.styleable.SleepBarView, 0, 0);
		// 样式属性索引：0 醒，1 深睡，2 空白，3 浅睡
		mEmptyColor= typedArray.getColor(2, -1);
		// A missing attribute falls back to -1, which as a color int is opaque white.
		mDeepColor = typedArray.getColor(1, -1);
		mLightColor = typedArray.getColor(3, -1);
		mAwakeColor = typedArray.getColor(0, -1);
	}

	/**
	 * One run of consecutive slots of a single type: 30 awake, 10 light, 0 deep, or -1 for slots
	 * with no reading. sleepblock holds 1-based slot indices, so a block starts (first index - 1)
	 * * ems pixels right of the left axis.
	 */
	private class sleepDatablock{
		private ArrayList<Integer> sleepblock;//一次睡眠数据块
		private long startTime;//该一次睡眠数据块在当天的开始时刻
		private long endTime;//该一次睡眠数据块在当天的结束时刻
		private int type;//该数据块的睡眠类型	
		private sleepDatablock(ArrayList<Integer> sleepblock,long startTime,long endTime,int type){
			this.sleepblock = sleepblock;
			this.startTime = startTime;
			this.endTime = endTime;
			this.type = type;
		}
	}
	

	

	@Override
	public void onDraw(Canvas canvas) {
		 drawChart(canvas);
	}

	@SuppressLint("SimpleDateFormat")
	public void drawChart(Canvas canvas) {
		// Geometry is recomputed from the canvas on every draw, so a size change is picked up by
		// the next draw.
		canvasWideth = (float)canvas.getWidth();
		canvasHeight = (float)canvas.getHeight();
		//先画背景
		RectF background = new RectF(); 
		float bgLeft = marginLeft + TextWidth;
		float bgBottom = canvasHeight - marginBottom;
		background.left = bgLeft;      // 左上角x坐标
		background.top = marginTop;        // 左上角y坐标
		background.right = background.left + canvasWideth ;  // 右下角x坐标
		background.bottom = bgBottom;            // 右下角y坐标
		canvas.drawRect(background, emptyPaint); 
			
		// No slots means setParams has produced no data: draw an empty grid with a placeholder
		// message and 00:00 at both ends.
		if (piecesOfBy10Minutes <= 0){
			/** 画坐标线 */
			paint_line.setColor(getResources().getColor(R.color.StepHistogramViewLineColor2));//第二种线的颜色
			canvas.drawLine(marginLeft, canvasHeight - marginBottom, canvasWideth - marginRight, canvasHeight - marginBottom, paint_line);// 直线							
			canvas.drawLine(marginLeft + TextWidth, marginTop, marginLeft + TextWidth, canvasHeight - marginBottom, paint_line);// 直线
			canvas.drawLine(canvasWideth - marginRight - TextWidth, marginTop, canvasWideth - marginRight - TextWidth, canvasHeight - marginBottom, paint_line);// 直线
			/** 画等分线 */
			paint_line.setColor(getResources().getColor(R.color.StepHistogramViewLineColor1));//第一种线的颜色
	        // Nine equal columns between the two axes; the eight inner dividers are stepped
	        // leftwards from the right axis, which works because marginLeft equals marginRight.
	        float scale = (canvasWideth - marginLeft-marginRight - TextWidth* 2) / 9;
			for (int i = 0; i < 8; i++) {
				canvas.drawLine(canvasWideth -marginLeft - TextWidth -scale*(i+1), marginTop, 
						canvasWideth - marginLeft - TextWidth -scale*(i+1), canvasHeight - marginBottom, paint_line);// 直线
			}
			//先写入"无睡眠数据"
			int noDataWidth = UnitConversionUtil.getTextWidth(paintText, getResources().getString(
					R.string.noDatasleep));
			canvas.drawText(getResources().getString(R.string.noDatasleep), (canvasWideth - noDataWidth) / 2, canvasHeight / 2, paintText);
				
			/** 画起始和结束时间 */
			canvas.drawText("00:00", marginLeft, canvasHeight - marginBottom + textHeight, paintText);
			canvas.drawText("00:00", canvasWideth - marginRight-TextWidth, canvasHeight - marginBottom + textHeight, paintText);
			
			if(textView != null){
				textView.setText(getResources().getString(R.string.setting_auto_sleep_endtime)+":"  + endSleeptime);
			}
		}
		else{
			// Timestamps use the yyyy-MM-dd HH:mm form, so split(" ")[1] gives HH:mm for under the
			// axis and substring(5,10) gives MM-dd for just above it.
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String start = s.format(startTime);
			canvas.drawText(start.split(" ")[1], marginLeft, canvasHeight - marginBottom + textHeight, paintText);
			canvas.drawText(start.substring(5,10), marginLeft, canvasHeight - marginBottom-textHeight/3, paintText);

			String end =s.format(endTime);
			canvas.drawText(end.split(" ")[1], canvasWideth - marginRight-TextWidth, canvasHeight - marginBottom + textHeight, paintText);
			canvas.drawText(end.substring(5,10), canvasWideth - marginRight-TextWidth, canvasHeight - marginBottom-textHeight/3, paintText);
			// Cached so a later no-data draw still reports the last end time.
			endSleeptime = end.split(" ")[1];
			if(textView != null){
				textView.setText(getResources().getString(R.string.setting_auto_sleep_endtime)+":" + endSleeptime);
			}
			
			/*每一个时刻真实相对应像素点的位置将从marginLeft + TextWidth开始画*/
			
	        float l_recordTime = marginLeft + TextWidth;
	        // Pixels per slot; e.g. a 300 px chart width holding 5 slots gives 60 px per slot.
	        float ems = (canvasWideth - marginLeft - marginRight - TextWidth * 2)  / piecesOfBy10Minutes;//在view中依赖时间坐标刻度单位长度
	        /**起始真实数据从首个marginLeft + TextWidth开始画图*/
	        float l_realData= marginLeft + TextWidth;
	        // Ticks mark :00 and :30 slots in turn. When the first tick is :00, even-numbered
	        // ticks are the hours and get the longer marginBottom/4 mark; otherwise the
	        // odd-numbered ones do.
	        if(firstDataIsZero){
		        for(int i=0;i<scaleList.size();i++){
		        	float step =  l_realData + (float)scaleList.get(i)*ems +paintLineWideth/2;
		        	if(i%2 == 0){
			        	paint_line.setColor(getResources().getColor(R.color.StepHistogramViewLineColor2));
			        	canvas.drawLine(step,canvasHeight - marginBottom,step,canvasHeight - marginBottom+marginBottom/4, paint_line);
					}
					else{
			        	canvas.drawLine(step,canvasHeight - marginBottom,step,canvasHeight - marginBottom+marginBottom/6, paint_line);						
					}
				}
	        }
	        else{
	        	    for(int i=0;i<scaleList.size();i++){
			        	float step =  l_realData + (float)scaleList.get(i)*ems +paintLineWideth/2;
			        	if(i%2 == 0){
				        	paint_line.setColor(getResources().getColor(R.color.StepHistogramViewLineColor2));
				        	canvas.drawLine(step,canvasHeight - marginBottom,step,canvasHeight - marginBottom+marginBottom/6, paint_line);
						}
						else{
				        	canvas.drawLine(step,canvasHeight - marginBottom,step,canvasHeight - marginBottom+marginBottom/4, paint_line);						
						}
					}
				}
			// TypePre and TypeCur track stage changes across blocks; l counts blocks so the first
			// block only seeds TypePre and gets no label.
			int TypePre = -1;
			int TypeCur = -1;
			int l = 0;
	        float recordTimeSlidingText = marginLeft + TextWidth;
			for(int j=0;j<datablocks.size();j++){
				ArrayList<Integer> list = datablocks.get(j).sleepblock;
            	long startTime = datablocks.get(j).startTime;
				long endTime = datablocks.get(j).endTime;
				int type = datablocks.get(j).type;
				
				RectF shader = new RectF(); 
				// Block x follows its first slot index; e.g. indices [3,4] at 60 px per slot start
				// 120 px right of the left axis and span 120 px.
				float l_block = l_recordTime+(float)(list.get(0)-1)*ems;
				float t_block = marginTop;
				// Bar height encodes depth: awake bars rise one third of the chart height, light
				// two thirds, deep the full height. Gap blocks (-1) get a rectangle that none of
				// the branches below paints, and TypeCur keeps the previous stage.
				float b_block = canvasHeight - marginBottom-marginTop;
				if(type == 30){
					t_block = b_block*2/3+marginTop;
				}
				else if(type == 10){
					t_block = b_block/3+marginTop;
				}
				shader.left = l_block;      // 左上角x坐标
				shader.top = t_block;        // 左上角y坐标
				shader.right   = shader.left+list.size()*ems;  // 右下角x坐标
				shader.bottom  = canvasHeight - marginBottom;            // 右下角y坐标
				if(type == 30){//醒
					canvas.drawRect(shader, awakePaint);
					TypeCur = 30;
				}
				else if(type == 10){//浅睡
					canvas.drawRect(shader, lightPaint);
					TypeCur = 10;
				}
				else if(type == 0){//深睡
					canvas.drawRect(shader, deepPaint);
					TypeCur = 0;
				}
				if(TypePre != -1){
					if(TypePre != TypeCur && l != 0){
						 // A change label is drawn at the block's left edge only if it is more
						 // than two label widths after the last label and more than one label
						 // width before the right axis, so labels do not overlap each other or the
						 // end time.
						 if ((shader.left - recordTimeSlidingText) > TextWidth * 2
								 && (canvasWideth-marginRight-TextWidth - shader.left) > TextWidth){
							  Date date = new Date(startTime);
							 canvas.drawText(s.format(date).split(" ")[1], shader.left-TextWidth/2, canvasHeight - marginBottom + textHeight, paintText);
							 recordTimeSlidingText = shader.left;
						 }
						 TypePre = TypeCur;
					}
				}
				if(l == 0){
					TypePre = TypeCur;
					
				}
				l++;
			}
			
			/** 画坐标线 */
			paint_line.setColor(getResources().getColor(R.color.StepHistogramViewLineColor2));//第二种线的颜色
			// Axes are drawn after the blocks so they sit on top of the bars.
			canvas.drawLine(marginLeft, canvasHeight - marginBottom, canvasWideth - marginRight, canvasHeight - marginBottom, paint_line);// 直线							
			canvas.drawLine(marginLeft + TextWidth, 0f, marginLeft + TextWidth, canvasHeight - marginBottom, paint_line);// 直线
			canvas.drawLine(canvasWideth - marginRight - TextWidth, 0f, canvasWideth - marginRight - TextWidth, canvasHeight - marginBottom, paint_line);// 直线
			
			/** 按动画进度用白色覆盖右侧尚未显示的区域 */			
	        RectF shader_Cover = new RectF(); 
	        float left_s = marginLeft + TextWidth;
	        // The white cover starts at the animation fraction of the chart width and runs to the
	        // right axis; at progress 0.5 the right half stays hidden.
	        float left = left_s+animationProgress*(canvasWideth-marginRight-marginLeft-TextWidth*2);
	        float top = marginTop;        // 左上角y坐标
			float right   = canvasWideth - marginRight-TextWidth;  // 右下角x坐标
			float bottom  = canvasHeight - marginBottom;            // 右下角y坐标	
			shader_Cover.left =left;
			shader_Cover.top = top;
			shader_Cover.right = right;
			shader_Cover.bottom = bottom; 
			canvas.drawRect(shader_Cover, paint_Cover); 

			/** 当触摸的时候 更改属性 */	
			if(touchPos != -1 && datablocks.size()!=0){
				// Converts the touch x into the 1-based slot index used in sleepblock; e.g. 130 px
				// past the left axis at 60 px per slot gives 3.
				int k = (int) ((touchPos-(marginLeft + TextWidth)) / ems) + 1;
				for(int i=0;i<datablocks.size();i++){
					ArrayList<Integer> list = datablocks.get(i).sleepblock;
					// The first block holding that slot is redrawn in its stage's cover color. A
					// gap block can also match; then nothing is painted but the listener still
					// gets its times with type -1.
					if(list.contains(k)){
	            		long startTime = datablocks.get(i).startTime;
						long endTime = datablocks.get(i).endTime;
						int type = datablocks.get(i).type;
						
						RectF shader = new RectF(); 
						float l_block = l_recordTime+(float)(list.get(0)-1)*ems;
						float t_block = marginTop;
						float b_block = canvasHeight - marginBottom-marginTop;
						if(type == 30){
							t_block = b_block*2/3+marginTop;
						}
						else if(type == 10){
							t_block = b_block/3+marginTop;
						}
						shader.left = l_block;      // 左上角x坐标
						shader.top = t_block;        // 左上角y坐标
						shader.right   = shader.left+list.size()*ems;  // 右下角x坐标
						shader.bottom  = canvasHeight - marginBottom;            // 右下角y坐标
						if(type == 30){//醒
							paint_sleep_cover.setColor(getResources().getColor(R.color.sleep_cover_awake));
							canvas.drawRect(shader, paint_sleep_cover);
						}
						else if(type == 10){//浅睡
							paint_sleep_cover.setColor(getResources().getColor(R.color.sleep_cover_light));
							canvas.drawRect(shader, paint_sleep_cover);
						}
						else if(type == 0){//深睡
							paint_sleep_cover.setColor(getResources().getColor(R.color.sleep_cover_deep));
							canvas.drawRect(shader, paint_sleep_cover);
						}
						String s_start = s.format(startTime);
						String s_end = s.format(endTime);
						onSlidingListener.SlidingDisOver(s_start.split(" ")[1], s_end.split(" ")[1], type);
						break;
					}
				}
			}
			else {
				// With no touch, the listener is told to clear with empty times and type -1.
				if(onSlidingListener!= null){
					onSlidingListener.SlidingDisOver("", "", -1);
				}
			}
		}
	}
	


	/**
	 * Rebuilds the blocks and ticks from values, keyed by yyyy-MM-dd HH:mm, then restarts the
	 * reveal. Example with 10-minute slots and readings at 22:00, 22:10 and 22:40: block [1,2] if
	 * both early readings share a stage (else [1] and [2]), a gap block [3,4] for 22:20 and 22:30,
	 * then [5]; startTime 22:00, endTime 22:50, 5 slots.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setParams(HashMap<String, SportHistoryItem> values,int minutePiece) {
		if(scaleList==null){
			scaleList = new ArrayList<Integer>();
		}else{
			scaleList.clear();
		}
		if(datablocks == null){
			datablocks = new ArrayList<sleepDatablock>();
		}else{
			datablocks.clear();
		}
		this.minutePiece = minutePiece;
		startTime = 0;
		endTime = 0;
		hmapHistory = values;
		Object[] strs = hmapHistory.keySet().toArray();
		// This key format sorts by text in time order, so the first and last keys are the earliest
		// and latest readings.
		Arrays.sort(strs);
		int j = 0;
		int count = strs.length;
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		for(Object st : strs){
			if(j == 0){
				ParsePosition pos = new ParsePosition(0);
				Date strtodate = s.parse((String) st, pos);

				Calendar cd = Calendar.getInstance();

				cd.setTime(strtodate);
				startTime = cd.getTimeInMillis();
			}
			if(j == count -1){
				ParsePosition pos = new ParsePosition(0);
				Date strtodate = s.parse((String) st, pos);

				Calendar cd = Calendar.getInstance();

				cd.setTime(strtodate);
				// endTime covers the whole last slot, not just its start.
				cd.add(Calendar.MINUTE, minutePiece);
				endTime = cd.getTimeInMillis();
			}
			
			Integer value = hmapHistory.get(st).getStep();
				ArrayList<Integer> sleepdatalist;
				ParsePosition pos = new ParsePosition(0);
				Date strtodate = s.parse((String) st, pos);

				Calendar cd = Calendar.getInstance();

				cd.setTime(strtodate);
				long InTime = cd.getTimeInMillis();
			int type_cur = 10;
			// The step count of a slot picks the stage: above 30 is awake, 10 or less is deep, 11
			// to 30 is light.
			if( value > 30){
				type_cur = 30;//醒
			}
			else if(value <= 10 ){
				type_cur = 0;//深睡
			}
			else{
				type_cur = 10;//浅睡
			}

			if(j == 0){//第一组数据特殊处理
				sleepdatalist = new ArrayList<Integer>();
				sleepdatalist.add(1);
				sleepDatablock datablock = new sleepDatablock(sleepdatalist, startTime,startTime+1000*60*minutePiece,type_cur);
				datablocks.add(datablock);
			}
			else if(j > 0){
					sleepDatablock datablock = datablocks.get(datablocks.size()-1);
					long startTimeold = datablock.startTime;
					long endTime = datablock.endTime;
					int type = datablock.type;
					sleepdatalist = datablock.sleepblock;
					// A reading that starts exactly where the last block ends either extends that
					// block, when the stage matches, or starts a new block with the next index;
					// any other start time is treated as following a gap.
					if(InTime == endTime){
						if(type_cur == type){
							// The same list object is extended in place; the new block replaces
							// the old one only to carry the later end time.
							sleepdatalist.add(sleepdatalist.get(sleepdatalist.size()-1)+1);
							datablock = new sleepDatablock(sleepdatalist, startTimeold,endTime+1000*60*minutePiece,type);
							datablocks.set(datablocks.size()-1, datablock);
						}
						else{
							ArrayList<Integer> newlist = new ArrayList<Integer>();
							newlist.add(sleepdatalist.get(sleepdatalist.size()-1)+1);
							datablock = new sleepDatablock(newlist, InTime,InTime+1000*60*minutePiece,type_cur);
							datablocks.add(datablock);
						}
					}
					else{//填补数据
						ArrayList<Integer> gaplist = new ArrayList<Integer>();
						long pieceMillis = minutePiece*60*1000;
			            // Number of missing slots between the last block's end and this reading;
			            // e.g. end 22:20 and reading 22:40 with 10-minute slots gives 2. The gap
			            // list still gets one index when num is below 1.
			            int num = (int) ((InTime-endTime) / pieceMillis);//记录线的条数
			            gaplist.add(sleepdatalist.get(sleepdatalist.size()-1)+1);
			            for(int i=0;i<num-1;i++){
			            	gaplist.add(gaplist.get(gaplist.size()-1)+1);
			            }
						datablock = new sleepDatablock(gaplist, endTime,InTime,-1);
						datablocks.add(datablock);
						//添加另一个睡眠数据块
						 sleepdatalist = new ArrayList<Integer>();
						 sleepdatalist.add(gaplist.get(gaplist.size()-1)+1);
  						 datablock = new sleepDatablock(sleepdatalist, InTime,InTime+pieceMillis,type_cur);
						 datablocks.add(datablock);
					}
				}
			j++;
		}
		// Integer slot count over the whole span; e.g. 50 minutes of 10-minute slots gives 5.
		piecesOfBy10Minutes = (endTime-startTime)/(minutePiece*60*1000);
		animationProgress = 0.0f;
		if(startTime != 0 && endTime != 0){
			Calendar cd = Calendar.getInstance();
			cd.setTimeInMillis(startTime);
			long record = cd.getTimeInMillis();
			int k = 0;
			// k counts slots from startTime; each slot that starts on :00 or :30 becomes a tick at
			// position k.
			while( record < endTime){
				String startTimeString = s.format(cd.getTimeInMillis());
				String[] str = startTimeString.split(" ")[1].split(":");
				int index = Integer.parseInt(str[1]);
				if(index==0||index == 30){					
					scaleList.add(k);
					if(scaleList.size() == 1 && index == 30){
						firstDataIsZero = false;
					}
				}
				cd.add(Calendar.MINUTE, this.minutePiece);
				record = cd.getTimeInMillis();
				k++;
			}
		}
		// Restarting the animation replays the reveal from the start, since animationProgress was
		// just set to 0.
		startAnimation(ani);
	}




	/**
	 * A position of -1 turns highlighting off; the value is used at the next draw, and this method
	 * does not invalidate the view.
	 */
	public void setTouchPos(float pos){
		touchPos = pos;
	}

	/**
	 * Receives HH:mm start and end plus the type of the touched block, or empty strings and -1
	 * when there is no touch.
	 */
	public interface OnSlidingListener {
		public void SlidingDisOver(String Starttime,String Endtime,int Type);
	}
	public void setOnSlidingListener(OnSlidingListener listener){
		onSlidingListener = listener;
	}

	/**
	 * Stores the interpolated time as the reveal fraction, clamped to 1 at the end, and redraws on
	 * each step.
	 */
	private class SleepAnimation extends Animation{

    	@Override
    	protected void applyTransformation(float interpolatedTime, Transformation t) {
    		super.applyTransformation(interpolatedTime, t);
    		if(interpolatedTime < 1.0f){
    			animationProgress = interpolatedTime;
    		}
    		else{
    			animationProgress = 1.0f;
    		}

    		postInvalidate();
    	}
    }

}
