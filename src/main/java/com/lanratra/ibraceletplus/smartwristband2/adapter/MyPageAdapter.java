package com.lanratra.ibraceletplus.smartwristband2.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MyPageAdapter extends PagerAdapter { 

	private ArrayList<View> CardViewList = new ArrayList<View>();

	public MyPageAdapter(ArrayList<View> list) { 
		super();
        CardViewList = list;
	} 
	public int getCount() { 
		return CardViewList.size(); 
	} 
	public Object instantiateItem(View collection, int position) { 		
		// A View can have only one parent, so a page still attached elsewhere is detached first;
		// otherwise addView would throw IllegalStateException.
		ViewGroup parent= (ViewGroup)(CardViewList.get(position).getParent());
		if(parent!=null) 
			parent.removeView(CardViewList.get(position)); 
		((ViewPager) collection).addView(CardViewList.get(position)); 
		return CardViewList.get(position); 
	} 
	/**
	 * The view is only detached; it stays in the list and is reattached by instantiateItem when
	 * the page returns.
	 */
	public void destroyItem(View collection, int position, Object object) { 
		((ViewPager) collection).removeView(CardViewList.get(position)); 
	} 
	public boolean isViewFromObject(View view, Object object) { 
		// Each page's key object is its view, so identity comparison is enough.
		return view == object; 
	} 
}
