/*
 * Shows one row per SportInfo with an icon, a title, a unit, the formatted total calories and a
 * StepHistogramView. Every text element takes the item's title colour. A fresh row is inflated on
 * each getView call, so convertView is never reused and a holder is built every time. The
 * item-selection callbacks do nothing.
 */
package com.lanratra.ibraceletplus.smartwristband2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportInfo;

import it.sephiroth.android.library.widget.AdapterView;

import java.text.DecimalFormat;
import java.util.List;

import me.imid.view.StepHistogramView;

public class ListSportViewAdapter extends BaseAdapter  implements AdapterView.OnItemSelectedListener {
    Context context ;
    private LayoutInflater layoutInflater;
    /**
     * The list is kept by reference, so getCount reflects the caller's later changes once the list
     * is redrawn.
     */
    private List<SportInfo> SportInfoList;
    private Typeface typeFace;


    public ListSportViewAdapter(Context mContext, List<SportInfo> list) {
        super();
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        context = mContext;
        SportInfoList = list;
        // Loaded once and shared by every row's calorie text.
        typeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/din_cond_bold.otf");
    }
    /**
     * 전체  갯수
     */
    public int getCount() {
        return SportInfoList.size();
    }

    /**
     * Position 반환
     */
    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the SportInfo at that position.
        return position;
    }

    /**
     * 현재 데이터 Position
     */

    @Override
    public long getItemId(int position) {
        return position;
    }

    int count =0;
    float xDown = 0, yDown = 0, xUp = 0, yUp = 0;


    public View getView(int position, View convertView, ViewGroup parent) {
        final SportInfo  map = SportInfoList.get(position);
        map.getType();

        // 항상 새 뷰를 생성합니다
        View view = layoutInflater.inflate(R.layout.list_sport_base, null);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.icon = (TextView) view.findViewById(R.id.icon);
        viewHolder.icon.setBackground(context.getResources().getDrawable(map.getIcon()));
        viewHolder.title = (TextView) view.findViewById(R.id.title);
        viewHolder.title.setText(map.getTitle());
        viewHolder.title.setTextColor(context.getResources().getColor(map.getTitleColor()));
        viewHolder.unit_text = (TextView) view.findViewById(R.id.unit_text);
        viewHolder.unit_text.setText(map.getUnit());
        viewHolder.unit_text.setTextColor(context.getResources().getColor(map.getTitleColor()));
        DecimalFormat mFormat= new DecimalFormat(",##0");
        // This pattern replaces the one given to the constructor, giving thousands grouping and
        // two decimals, so 1234.5 becomes "1,234.50", with separators taken from the default
        // locale.
        mFormat.applyPattern(",##0.00");
        viewHolder.step_text = (TextView) view.findViewById(R.id.step_text);
        viewHolder.step_text.setText(""+mFormat.format(map.getTotalCalories()));

        viewHolder.step_text.setTextColor(context.getResources().getColor(map.getTitleColor()));
        viewHolder.step_text.setTypeface(typeFace);

        viewHolder.step_layout = (StepHistogramView) view.findViewById(R.id.step_layout);

        // The histogram is scaled by the item's progress against its maximum calories and drawn in
        // the title colour.
        viewHolder.step_layout.start(map.getProgress(),map.getMaxCalories(), map.getViewMode(),map.getTitleColor(), null,null);
        viewHolder.pos = position;
        view.setTag(viewHolder);
        // The same holder is tagged on both the row and its icon, so either view leads back to the
        // row's position and type.
        viewHolder.icon.setTag(viewHolder);
        viewHolder.type = map.getType();

        return view;
    }

    /**
     * Holds the row's views plus its position and sport type; it is rebuilt for every row because
     * views are never recycled.
     */
    private class ViewHolder {
        TextView icon;
        TextView title;
        TextView unit_text;
        TextView step_text;
        StepHistogramView step_layout;
        int pos;
        int type;
    }

    @Override
    public void onItemSelected(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(it.sephiroth.android.library.widget.AdapterView<?> parent) {

    }



}
