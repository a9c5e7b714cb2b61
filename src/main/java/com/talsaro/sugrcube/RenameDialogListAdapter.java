/*
 * Supplies the rows of the rename dialog's suggestion list from an array of string resource ids,
 * resolving each id to text through the context. One position, set with setIndex, is drawn in the
 * active colours and every other row in the normal colours. After setIndex, callers must call
 * notifyDataSetChanged to redraw.
 */
package com.talsaro.sugrcube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class RenameDialogListAdapter extends BaseAdapter {

    private int[] mItems;
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * -1 matches no position, so no row is highlighted until setIndex is called.
     */
    private int selectIndex = -1;

    public RenameDialogListAdapter(Context context, int[] list) {
        this.mContext=context;
        this.mItems= list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Recycled rows reuse the ViewHolder kept in their tag, so findViewById runs only when a
        // row view is first inflated.
        if (convertView==null){
            //对布局资源文件夹进行解析
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //实例化布局资源
            convertView = mInflater.inflate(R.layout.rename_dialog_item,parent,false);
            //创建一个ViewHolder类  加快Item加载速度
            holder = new ViewHolder();
            holder.mTextView = (TextView) convertView.findViewById(R.id.name_textView);
            //保存ViewHolder
            convertView.setTag(holder);
        }else{
            //通过tag找到缓存的布局
            holder = (ViewHolder)convertView.getTag();
        }

        //获取对应的Item名称
        String name = getItem(position).toString();
        holder.mTextView.setText(name);

        // 设置颜色
        if(position == selectIndex){
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.rename_item_text_active));
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.rename_item_back_active));
        }else{
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.rename_item_text_normal));
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.rename_item_back_normal));
        }
        return convertView;
    }

    public void setIndex(int i){
        selectIndex = i;
    }


    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the resolved text, not the resource id; getView uses it as the row label.
        return mContext.getString(mItems[i]);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private  static  class ViewHolder  {
        TextView mTextView;
    }


}
