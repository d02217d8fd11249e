/*
 * Shows one month as a Monday-first grid of checkable day cells under a month title and
 * previous/next arrows. Construction inflates the card, collects every grid cell in row order into
 * cells, and fills them through updateCells. updateCells walks the previous month's leading days,
 * the displayed month and the next month's trailing days, and passes each cell's CardGridItem tag
 * to the custom or default renderer. dateDisplay holds both the shown month and the selected day.
 * The arrows and setBackToday change it, clear all checks, refill the grid with selection, then
 * notify the OnCellItemChange listener. Tapping a cell checks only that cell and reports its tag.
 */
package com.wt.calendarcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarCard extends RelativeLayout
{
    private ImageView ivNextPage;
    private ImageView ivPrePage;
    private TextView cardTitle;
    private LinearLayout cardGrid;
    
    //默认使用的item layout
    private int itemLayout = R.layout.card_item_simple;
    
    /**
     * Month shown and day selected; the arrows mutate this same instance, so a Calendar handed to
     * setDateDisplay is changed by later navigation.
     */
    private Calendar dateDisplay;
    
    /**
     * Cells in row-major order, so index 0 is the Monday of the first row; updateCells fills them
     * purely by position.
     */
    private ArrayList<CheckableLayout> cells = new ArrayList<CheckableLayout>();
    
    /**
     * When non-null this replaces mOnItemRenderDefault for every cell on the next updateCells.
     */
    private OnItemRender mOnItemRender;
    
    private OnItemRender mOnItemRenderDefault;
    
    private OnCellItemClick mOnCellItemClick;
    
    private OnCellItemChange mOnCellItemChange;
    
    /*
     * Construction
     */
    public CalendarCard(Context context)
    {
        super(context);
        
        init(context);
    }
    
    public CalendarCard(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        init(context);
    }
    
    public CalendarCard(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        init(context);
    }
    
    private void init(Context context)
    {
    	
        // In the layout editor preview nothing is inflated, so all view fields and dateDisplay
        // stay null.
        if (isInEditMode())
        {
            return;
        }
        // 加载布局
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and attached later by addView, after the cells have been
        // wired.
        View view = inflater.inflate(R.layout.card_view, null, false);
        
        if (dateDisplay == null)
        {
            dateDisplay = Calendar.getInstance();
        }
        
        //上一页
        ivPrePage = (ImageView)view.findViewById(R.id.ivPrePage);
        ivPrePage.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View arg0)
            {
                // Calendar.add clamps the day, so March 31 minus one month lands on the last day
                // of February, and that day becomes the selected cell.
                dateDisplay.add(Calendar.MONTH, -1);
                setDateDisplay(dateDisplay);
                
                for (CheckableLayout c : cells)
                {
                    c.setChecked(false);
                }
                updateCells(true);
                // Called without a null check, so setOnCellItemChange must be called before either
                // arrow is tapped.
                mOnCellItemChange.OnCellItemChange(dateDisplay);
            }
        });
        
        //下一页
        ivNextPage = (ImageView)view.findViewById(R.id.ivNextPage);
        ivNextPage.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View arg0)
            {
                // Mirrors the previous-month handler with a step of plus one month.
                dateDisplay.add(Calendar.MONTH, 1);
                setDateDisplay(dateDisplay);
                
                for (CheckableLayout c : cells)
                {
                    c.setChecked(false);
                }
                updateCells(true);
                mOnCellItemChange.OnCellItemChange(dateDisplay);
            }
        });
        
        cardTitle = (TextView)view.findViewById(R.id.cardTitle);
        cardGrid = (LinearLayout)view.findViewById(R.id.cardGrid);
        
        //设置日期
        cardTitle.setText(new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(dateDisplay.getTime()));
        
        //设置周一到周日
        Calendar tempCal = Calendar.getInstance();
        // The header labels are fixed letters from Monday to Sunday, the column order that
        // getDaySpacing assumes.
        tempCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        TextView cardDay1 = (TextView)view.findViewById(R.id.cardDay1);
        cardDay1.setText("M");
        tempCal.add(Calendar.DAY_OF_WEEK, 1);
        TextView cardDay2 = (TextView)view.findViewById(R.id.cardDay2);
        cardDay2.setText("T");
        tempCal.add(Calendar.DAY_OF_WEEK, 1);
        TextView cardDay3 = (TextView)view.findViewById(R.id.cardDay3);
        cardDay3.setText("W");
        tempCal.add(Calendar.DAY_OF_WEEK, 1);
        TextView cardDay4 = (TextView)view.findViewById(R.id.cardDay4);
        cardDay4.setText("T");
        tempCal.add(Calendar.DAY_OF_WEEK, 1);
        TextView cardDay5 = (TextView)view.findViewById(R.id.cardDay5);
        cardDay5.setText("F");
        tempCal.add(Calendar.DAY_OF_WEEK, 1);
        TextView cardDay6 = (TextView)view.findViewById(R.id.cardDay6);
        cardDay6.setText("S");
        tempCal.add(Calendar.DAY_OF_WEEK, 1);
        TextView cardDay7 = (TextView)view.findViewById(R.id.cardDay7);
        cardDay7.setText("S");
        
        //获取inflater
        LayoutInflater inflaterCell = LayoutInflater.from(context);
        
        //点击事件
        OnClickListener onCellItemClickListener = new OnClickListener()
        {
            // Only enabled cells, those of the displayed month, deliver this click, since Android
            // does not perform clicks on disabled views.
            @Override
            public void onClick(View v)
            {
                //清除所有的选中状态
                for (CheckableLayout c : cells)
                {
                    c.setChecked(false);
                }
                //设置当前的单击为选中状态
                ((CheckableLayout)v).setChecked(true);
                
                //回调
                if (getOnCellItemClick() != null) getOnCellItemClick().onCellClick(v, (CardGridItem)v.getTag());
            }
        };

        // The grid must hold LinearLayout rows whose children are all CheckableLayout, otherwise
        // these casts throw ClassCastException.
        for (int i = 0; i < cardGrid.getChildCount(); i++)
        {
            LinearLayout l = (LinearLayout)cardGrid.getChildAt(i);

            for (int j = 0; j < l.getChildCount(); j++)
            {
                CheckableLayout c = (CheckableLayout)l.getChildAt(j);
                c.setOnClickListener(onCellItemClickListener);
                // attachToRoot is false and the view is added explicitly, so the item view becomes
                // child 0 of the cell, which the default renderer reads.
                c.addView(inflaterCell.inflate(itemLayout, c, false));
                cells.add(c);
            }
        }

        addView(view);
        
        // Default render function
        mOnItemRenderDefault = new OnItemRender()
        {
            @Override
            public void onRender(CheckableLayout layout, CardGridItem item)
            {
                //设置日期数字
                ((TextView)layout.getChildAt(0)).setText(item.getDayOfMonth().toString());
                if (layout.isEnabled())// current month cell
                {
                    //设置当月日期颜色
                	((TextView)layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
                	///判断日期是否选中  
                    if (item != null && item.getDate() != null && dateDisplay != null && item.getDate().getTimeInMillis() == dateDisplay.getTimeInMillis())
                    {
                        layout.setChecked(true);
                    }
                    else
                    {
                        layout.setChecked(false);
                    }
                }
                else// other month cell
                {
                    //设置其余月份的日期颜色
                	((TextView)layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.light_white));
                }
            }
        };
        
        //初始化天数
        updateCells(false);
        
    }
    
    //计算首页第一天位置处于哪里
    private int getDaySpacing(int day){
    	// Maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to the number of previous-month cells
    	// before day 1 in a Monday-first row, e.g. Wednesday (4) gives 2.
    	int x = 0;
	    switch(day){
	    case 2:
	    	x = 0;
	    	break;
	    case 3:
	    	x = 1;
	    	break;
	    case 4:
	    	x = 2;
	    	break;
	    case 5:
	    	x = 3;
	    	break;
	    case 6:
	    	x = 4;
	    	break;
	    case 7:
	    	x = 5;
	    	break;
	    case 1:
	    	x = 6;
	    	break;
	    }
	    return x;
    }
    //计算尾页最后一天位置处于哪里
    private int getDaySpacingEnd(int day){
    	// Number of next-month cells after the last day: Friday (6) gives 2 for Saturday and
    	// Sunday, while Sunday (1) gives 7, a full extra row.
    	int x = 0;
	    switch(day){
	    case 2:
	    	x = 6;
	    	break;
	    case 3:
	    	x = 5;
	    	break;
	    case 4:
	    	x = 4;
	    	break;
	    case 5:
	    	x = 3;
	    	break;
	    case 6:
	    	x = 2;
	    	break;
	    case 7:
	    	x = 1;
	    	break;
	    case 1:
	    	x = 7;
	    	break;
	    }
	    return x;
    }
    
    
    /**
     * Set each cell data
     * */
    private void updateCells(boolean selectInMonth)
    {
        // Next free position in cells; the grid must have at least leading plus month plus
        // trailing cells, or cells.get throws IndexOutOfBoundsException.
        int dayIndex = 0;
        
        //获取日期
        Calendar tempDay;
        if (dateDisplay != null)
        {
            // Cloned so the day changes below never move dateDisplay itself.
            tempDay = (Calendar) dateDisplay.clone();
        }
        else
        {
            tempDay = Calendar.getInstance();
        }
        //月首日
        tempDay.set(Calendar.DAY_OF_MONTH, 1);
        //月首日从哪一天开始
        int firstIndex = getDaySpacing(tempDay.get(Calendar.DAY_OF_WEEK));
        
        //判断月首日是在周几
        if (firstIndex > 0)
        {
        	//前一个月
            Calendar previousMonth = (Calendar) tempDay.clone();
            previousMonth.add(Calendar.MONTH, -1);
            // Starts the run firstIndex days before the previous month's end: a month starting on
            // Wednesday after a 31-day month gives 31 - 2 + 1 = 30, so 30 and 31 are drawn.
            previousMonth.set(Calendar.DAY_OF_MONTH, previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH) - firstIndex + 1);
            for (int i = 0; i < firstIndex; i++)
            {
                CheckableLayout c = cells.get(dayIndex);
                // Leading items carry no date, so the default renderer only recolours them and
                // never selects them.
                c.setTag(new CardGridItem(previousMonth.get(Calendar.DAY_OF_MONTH)).setEnabled(false));//设置数字,因为前一个月需要灰色，所以未激活状态
                c.setEnabled(false);
                ((mOnItemRender == null) ? mOnItemRenderDefault : mOnItemRender).onRender(c, (CardGridItem)c.getTag());//检测是否有render
                dayIndex++;
                previousMonth.add(Calendar.DAY_OF_MONTH, 1);//日期加一
            }
        }
        int d = tempDay.get(Calendar.DAY_OF_MONTH);//月首日
        tempDay.set(Calendar.DAY_OF_MONTH, tempDay.getActualMaximum(Calendar.DAY_OF_MONTH));//月尾日
        int max = tempDay.get(Calendar.DAY_OF_MONTH) + 1;
        // d is 1, so i runs from 1 through the last day of the month.
        for (int i = d; i < max; i++)//显示日期
        {
            // Sets day i-1 and adds one day on a clone; for i = 1, day 0 resolves under the
            // lenient Calendar to the previous month's last day and the add returns to day 1,
            // while tempDay keeps its month.
            tempDay.set(Calendar.DAY_OF_MONTH, i - 1);
            Calendar flag = (Calendar)tempDay.clone();
            flag.add(Calendar.DAY_OF_MONTH, 1);
            //设置属性
            CheckableLayout c = cells.get(dayIndex);
            c.setTag(new CardGridItem(i).setEnabled(true).setDate(flag));
            c.setEnabled(true);
            
            // Compares only day numbers, because flag was derived from dateDisplay's month.
            if (selectInMonth &&  flag.get(Calendar.DAY_OF_MONTH) == dateDisplay.get(Calendar.DAY_OF_MONTH)){
            	//select current date
            	c.setChecked(true);
            }
            // Shown again because a previous month with fewer days may have hidden this position.
            c.setVisibility(View.VISIBLE);
            
            //call render function
            ((mOnItemRender == null) ? mOnItemRenderDefault : mOnItemRender).onRender(c, (CardGridItem)c.getTag());
            dayIndex++;
        }
        
        // 设置下一个月前面的日期
        Calendar flag;
        if (dateDisplay != null)
        {
            flag = (Calendar) dateDisplay.clone();
        }
        else
        {
            flag = Calendar.getInstance();
        }
        // Trailing count depends on the weekday of the displayed month's last day.
        flag.set(Calendar.DAY_OF_MONTH, flag.getActualMaximum(Calendar.DAY_OF_MONTH));//月尾
        int lastIndex = getDaySpacingEnd(flag.get(Calendar.DAY_OF_WEEK));//尾页结束在这周第几天
        //开始设置
        if (lastIndex > 0)
        {
            // ++i numbers the trailing cells 1 to lastIndex as the next month's first days.
            for (int i = 0; i < lastIndex;)
            {
                CheckableLayout c = cells.get(dayIndex);
                c.setTag(new CardGridItem(++i).setEnabled(false));
                c.setEnabled(false);
                c.setVisibility(View.VISIBLE);
                ((mOnItemRender == null) ? mOnItemRenderDefault : mOnItemRender).onRender(c, (CardGridItem)c.getTag());
                dayIndex++;
            }
        }
        
        // 隐藏后面多余的天数
        if (dayIndex < cells.size())
        {
            // Positions past the last filled one are hidden instead of left blank.
            for (int i = dayIndex; i < cells.size(); i++)
            {
                cells.get(i).setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        
        // Heights are only recomputed when the size or position changed.
        if (!changed) return;
        
        //重新设置每个item的高度，保证是正方形
        if (cells.size() > 0)
        {
            // One seventh of the card width, so each cell is square, e.g. 700 px wide gives 100 px
            // tall cells.
            int h = (r - l) / 7;
            for (CheckableLayout c : cells)
            {
                ViewGroup.LayoutParams lp = c.getLayoutParams();
                lp.height = h;
            }
        }
    }
    
    public int getItemLayout()
    {
        return itemLayout;
    }
    
    /**
     * The layout is used only during construction, so a later call does not replace the item views
     * of existing cells.
     */
    public void setItemLayout(int itemLayout)
    {
        this.itemLayout = itemLayout;
    }
    
    public OnItemRender getOnItemRender()
    {
        return mOnItemRender;
    }
    
    /**
     * Takes effect on the next refill, e.g. notifyChanges or an arrow tap.
     */
    public void setOnItemRender(OnItemRender mOnItemRender)
    {
        this.mOnItemRender = mOnItemRender;
    }
    
    /**
     * Returns the live instance that the arrows mutate.
     */
    public Calendar getDateDisplay()
    {
        return dateDisplay;
    }
    
    /**
     * Updates only the title; the argument must be non-null, and the grid keeps the old month
     * until notifyChanges or another refill.
     */
    public void setDateDisplay(Calendar dateDisplay)
    {
        this.dateDisplay = dateDisplay;
        cardTitle.setText(new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(dateDisplay.getTime()));
    }
    
    public OnCellItemClick getOnCellItemClick()
    {
        return mOnCellItemClick;
    }
    
    public void setOnCellItemClick(OnCellItemClick onItemClick)
    {
        this.mOnCellItemClick = onItemClick;
    }
    
    public void setOnCellItemChange(OnCellItemChange OnCellItemChange)
    {
        this.mOnCellItemChange = OnCellItemChange;
    }
    
    /**
     * Refills without the day-number check, though the default renderer still selects
     * dateDisplay's exact date.
     */
    public void notifyChanges()
    {
        updateCells(false);
    }
    
    /**
     * back to today
     */
    public void setBackToday()
    {
        // Current time including time of day, so the default renderer's millis comparison selects
        // today's cell.
        dateDisplay = Calendar.getInstance();
        setDateDisplay(dateDisplay);
        
        for (CheckableLayout c : cells)
        {
            c.setChecked(false);
        }
        //select current date cell
        updateCells(true);
        // Same requirement as the arrows: the change listener must already be set.
        mOnCellItemChange.OnCellItemChange(dateDisplay);
        
    }
}
