/*
 * Shows the stored readings for the logged-in person and the currently selected user, either as a
 * list or as two line charts (pressure and heart rate). initView binds the views, configures both
 * charts, renders once from the local database, then asks HttpUtils.initMeasureData to fetch fresh
 * data. When that fetch calls back, the same render runs again. initChartData is the single render
 * path. It switches which views are visible, queries DatabaseUtil, then feeds either the adapter
 * or the chart entry lists. The x-axis formatters read the shared xyInfos field when drawing,
 * which turns each point's index back into a row.
 */
package com.xa.xyj.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.xa.xyj.R;
import com.xa.xyj.db.DatabaseUtil;
import com.xa.xyj.db.xy.XYInfo;
import com.xa.xyj.ui.adapter.ActivityBle2DataAdapter;
import com.xa.xyj.ui.base.BaseActivity;
import com.xa.xyj.util.ButtonUtils;
import com.xa.xyj.util.HttpUtils;
import com.xa.xyj.util.MMKVUtil;
import com.xa.xyj.util.SPUtils;
import com.xa.xyj.util.time.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class Ble2DataActivity extends BaseActivity {

    private ImageView titleBar_left;
    private RecyclerView ble2DataRecyclerView;
    private Button ble2DataButton1;
    private Button ble2DataButton2;

    // ============== 静态数据切换展示
    private boolean isShowRecyclerView = true;
    private LinearLayout ble2DataChart1Layout;
    private TextView ble2DataChart1Title1;
    private TextView ble2DataChart1Title2;
    private LineChart ble2DataChart1;
    private LinearLayout ble2DataChart2Layout;
    private TextView ble2DataChart2Title1;
    private TextView ble2DataChart2Title2;
    private LineChart ble2DataChart2;

    /**
     * Stays false until the first network refresh calls back. Until then onRestart does not query
     * again.
     */
    private boolean isCreateActivity = false;

    @Override
    public int bindLayout() {
        return R.layout.activity_ble2_data_layout;
    }

    /**
     * Must run before any other setup, because every later step uses these view fields. initView
     * calls it first.
     */
    private void initBle2DataView() {
        titleBar_left = findViewById(R.id.titleBar_left);
        ble2DataRecyclerView = findViewById(R.id.ble2_data_recyclerView);
        ble2DataButton1 = findViewById(R.id.ble2_data_button1);
        ble2DataButton2 = findViewById(R.id.ble2_data_button2);

        ble2DataChart1Layout = findViewById(R.id.ble2_data_chart1_layout);
        ble2DataChart1Title1 = findViewById(R.id.ble2_data_chart1_title1);
        ble2DataChart1Title2 = findViewById(R.id.ble2_data_chart1_title2);
        ble2DataChart1 = findViewById(R.id.ble2_data_chart1);
        ble2DataChart2Layout = findViewById(R.id.ble2_data_chart2_layout);
        ble2DataChart2Title1 = findViewById(R.id.ble2_data_chart2_title1);
        ble2DataChart2Title2 = findViewById(R.id.ble2_data_chart2_title2);
        ble2DataChart2 = findViewById(R.id.ble2_data_chart2);
    }

    private ActivityBle2DataAdapter mAdapter;
    /**
     * initChartData replaces this list on every query. The adapter therefore gets each new list
     * through changeList, while the axis formatters read this field at draw time and always see
     * the latest query.
     */
    List<XYInfo> xyInfos = new ArrayList<>();
    /**
     * Chart points for the high reading, the low reading and the heart rate. Each entry's x is the
     * row's index in xyInfos, from 0 to at most 6.
     */
    List<Entry> gyList = new ArrayList<>();
    List<Entry> dyList = new ArrayList<>();
    List<Entry> xlList = new ArrayList<>();

    @Override
    public void initView() {
        // ==================== 初始化View
        initBle2DataView();
        titleBar_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The adapter starts with the empty initial list. Later query results reach it only
        // through changeList.
        mAdapter = new ActivityBle2DataAdapter(this, xyInfos);
        ble2DataRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        ble2DataRecyclerView.setAdapter(mAdapter);

        // Both charts are configured before the first render, so the data set by initChartData
        // lands on charts that already have their axes and touch settings.
        initPressureChart();
        initHeartRateChart();
        // Draws whatever is already in the local database straight away, before the network
        // refresh below has finished.
        initChartData();

        // 获取最新的血压检测数据
        initMeasureData();

        // 按钮点击事件初始化
        ble2DataButton1.setOnClickListener(onClickListener);
        ble2DataButton2.setOnClickListener(onClickListener);
    }

    /**
     * The callback touches views, so the re-render is posted with runOnUiThread. The flag is set
     * first, so that from then on onRestart also re-renders.
     */
    private void initMeasureData() {
        HttpUtils.initMeasureData(this, new HttpUtils.RefreshData() {
            @Override
            public void refreshData() {
                isCreateActivity = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        initChartData();
                    }
                });
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // 当Activity对象重启时,重新同步数据库中的数据到列表和图表中
        if (isCreateActivity) {
            initChartData();
        }
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Button1 switches between list and chart mode, changes its own label, and re-renders
            // so the right views become visible with fresh data.
            if (v.getId() == R.id.ble2_data_button1) {
                // 更改血压显示模式
                if (isShowRecyclerView) {
                    // 需要切换到图表显示
                    isShowRecyclerView = false;
                    ble2DataButton1.setText("切换图表显示");
                } else {
                    // 需要切换到列表显示
                    isShowRecyclerView = true;
                    ble2DataButton1.setText("切换列表展示");
                }

                initChartData();
            } else if (v.getId() == R.id.ble2_data_button2) {
                // 防止快速重复点击
                if (!ButtonUtils.isFastDoubleClick(v.getId())) {
                    startActivity(new Intent(Ble2DataActivity.this, Ble2UserActivity.class));
                }
            }
        }
    };

    /**
     * Base setup for the pressure chart. The left axis is fixed at 0 to 160 and there are 7 evenly
     * spaced x labels. Touch, drag and zoom are off here, but setPressureChartData turns touch
     * back on and replaces the label count once data arrives.
     */
    private void initPressureChart() {
        ble2DataChart1.setData(null);
        ble2DataChart1.getDescription().setEnabled(false);//不显示描述
        //设置x轴
        XAxis xAxis = ble2DataChart1.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);//不画线
        xAxis.setGranularity(1f);//设置最小间隔，防止当放大时，出现重复标签。
        xAxis.setGranularityEnabled(true);
        xAxis.setLabelCount(7, true);

        // 设置左侧Y轴
        YAxis leftYAxis = ble2DataChart1.getAxisLeft();
        leftYAxis.setEnabled(true);
        leftYAxis.setDrawGridLines(false);// 不画网格线
        leftYAxis.setAxisMinimum(0f);
        leftYAxis.setAxisMaximum(160f);

        // 重新配置右侧Y轴
        YAxis rightYAxis = ble2DataChart1.getAxisRight();
        rightYAxis.setEnabled(false);

        // 不显示图例
        Legend legend = ble2DataChart1.getLegend();
        legend.setEnabled(false);

        // 图表禁止缩放
        ble2DataChart1.setTouchEnabled(false);      // 设置是否可以触摸
        ble2DataChart1.setDragEnabled(false);       // 是否可以拖拽
        ble2DataChart1.setScaleEnabled(false);      // 是否可以缩放
        ble2DataChart1.setPinchZoom(false);
        ble2DataChart1.setDrawBorders(false);       // 是否绘制边框

        // 将轴最小值设置为0
        ble2DataChart1.getAxisLeft().setAxisMinimum(0);
        ble2DataChart1.getXAxis().setAxisMinimum(0f);
    }

    /**
     * Same setup as the pressure chart with the same 0 to 160 range, except that no fixed x label
     * count is set. The label count comes only from the data in setHeartRateChartData.
     */
    private void initHeartRateChart() {
        ble2DataChart2.setData(null);
        ble2DataChart2.getDescription().setEnabled(false);//不显示描述

        XAxis xAxis = ble2DataChart2.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);// 不画网格线
        xAxis.setGranularity(1f);//设置最小间隔，防止当放大时，出现重复标签。
        xAxis.setGranularityEnabled(true);

        // 设置左侧Y轴
        YAxis leftYAxis = ble2DataChart2.getAxisLeft();
        leftYAxis.setEnabled(true);
        leftYAxis.setDrawGridLines(false);// 不画网格线
        leftYAxis.setAxisMinimum(0f);

        leftYAxis.setAxisMaximum(160f);

        // 重新配置右侧Y轴
        YAxis rightYAxis = ble2DataChart2.getAxisRight();
        rightYAxis.setEnabled(false);

        // 不显示图例
        Legend legend = ble2DataChart2.getLegend();
        legend.setEnabled(false);

        // 图表禁止缩放
        ble2DataChart2.setTouchEnabled(false);      // 设置是否可以触摸
        ble2DataChart2.setDragEnabled(false);       // 是否可以拖拽
        ble2DataChart2.setScaleEnabled(false);      // 是否可以缩放
        ble2DataChart2.setPinchZoom(false);
        ble2DataChart2.setDrawBorders(false);       // 是否绘制边框

        // 将轴最小值设置为0
        ble2DataChart2.getAxisLeft().setAxisMinimum(0);
        ble2DataChart2.getXAxis().setAxisMinimum(0f);
    }

    /**
     * 该方法主要用于数据刷新的方法
     */
    private void initChartData() {
        // Only the list or the two chart blocks are visible at any time. This is decided again on
        // every render.
        ble2DataRecyclerView.setVisibility(isShowRecyclerView ? View.VISIBLE : View.GONE);
        ble2DataChart1Layout.setVisibility(isShowRecyclerView ? View.GONE : View.VISIBLE);
        ble2DataChart2Layout.setVisibility(isShowRecyclerView ? View.GONE : View.VISIBLE);

        // 更新图表显示标题
        ble2DataChart1Title1.setText("");
        ble2DataChart1Title2.setText("");
        ble2DataChart2Title1.setText("");
        ble2DataChart2Title2.setText("");

        // 查询最新的数据
        xyInfos.clear();
        gyList.clear();
        dyList.clear();
        xlList.clear();
        // The selected user's name and phone are stored under keys ending in the login phone, so
        // each login keeps its own choice. Both default to an empty string.
        String userName = SPUtils.get("xa-xyj-user-name-" + MMKVUtil.phone, "");
        String userPhone = SPUtils.get("xa-xyj-user-phone-" + MMKVUtil.phone, "");
        // The code treats index 0 as the last measurement and the first seven rows as the most
        // recent ones. It therefore expects xyInfoList to return rows newest first.
        xyInfos = DatabaseUtil.build().xyInfoList(
                MMKVUtil.name,      // 登录人姓名
                MMKVUtil.phone,     // 登录人电话
                userName,           // 测量使用人姓名
                userPhone           // 测量使用人电话
        );
        // A null or empty result is turned into an empty list. In chart mode, empty data sets are
        // still drawn, so lines from an earlier render disappear.
        if (null == xyInfos || xyInfos.isEmpty()) {
            // 如果没查到数据，就清空列表
            xyInfos = new ArrayList<>();
            if (isShowRecyclerView) {
                mAdapter.changeList(xyInfos);
            } else {
                gyList = new ArrayList<>();
                dyList = new ArrayList<>();
                xlList = new ArrayList<>();

                // 更新图表显示标题
                ble2DataChart1Title1.setText("");
                ble2DataChart1Title2.setText("");
                ble2DataChart2Title1.setText("");
                ble2DataChart2Title2.setText("");

                setPressureChartData(ble2DataChart1, gyList, dyList);
                setHeartRateChartData(ble2DataChart2, xlList);
            }

            return;
        }

        if (isShowRecyclerView) {
            // 展示列表数据
            mAdapter.changeList(xyInfos);
        } else {
            // 展示图表数据
            for (int i = 0; i < xyInfos.size(); i++) {
                // Stops after index 6, so the charts show at most 7 points. For example, 12 rows
                // give x values 0 to 6.
                if (i > 6) {
                    // 图形只展示最近的7条数据
                    break;
                } else {
                    XYInfo xyInfo = xyInfos.get(i);
                    // Only the newest row sets the titles. It gives the "last measured" time, the
                    // pressure verdict and the heart rate text.
                    if (i == 0) {
                        // 更新图表显示标题
                        ble2DataChart1Title1.setText("上次测量:" + xyInfo.getTime());

                        // result stays 0 for an out-of-range reading and becomes 1 when every
                        // check passes. The first failing check wins. For example, high 150 with
                        // low 50 reports only "高压偏高", while high 120 with low 80 is normal. The
                        // limits themselves, 90 and 140 for the high reading and 60 and 90 for the
                        // low, count as normal.
                        int result = 0;
                        StringBuilder builder = new StringBuilder();
                        if (xyInfo.getGy() < 90) {
                            builder.append("高压偏低");
                        } else if (xyInfo.getGy() > 140) {
                            builder.append("高压偏高");
                        } else if (xyInfo.getDy() < 60) {
                            builder.append("低压偏低");
                        } else if (xyInfo.getDy() > 90) {
                            builder.append("低压偏高");
                        } else {
                            result = 1;
                        }

                        if (result != 0) {
                            ble2DataChart1Title2.setText("正常");
                            ble2DataChart1Title2.setTextColor(ContextCompat.getColor(this, R.color.txt_ok));
                        } else {
                            ble2DataChart1Title2.setText(builder.toString());
                            ble2DataChart1Title2.setTextColor(ContextCompat.getColor(this, R.color.txt_err));
                        }

                        // 更新图表显示标题
                        ble2DataChart2Title1.setText("上次测量:" + xyInfo.getTime());
                        // Heart rate is shown as a count per minute, with no range check.
                        ble2DataChart2Title2.setText(xyInfo.getXl() + "次/分钟");
                    }
                    // Using the row index as x is what lets the axis formatter look the row up
                    // again to build its time label.
                    gyList.add(new Entry(i, xyInfo.getGy()));
                    dyList.add(new Entry(i, xyInfo.getDy()));
                    xlList.add(new Entry(i, xyInfo.getXl()));
                }
            }

            setPressureChartData(ble2DataChart1, gyList, dyList);
            setHeartRateChartData(ble2DataChart2, xlList);
        }
    }

    /**
     * Draws the high and low readings as two filled lines on one chart. The x label count is set
     * to the number of points, so 5 readings give 5 labels. When the list is empty the count is
     * left as it was.
     */
    private void setPressureChartData(LineChart chart, List<Entry> gyList, List<Entry> dyList) {
        //修改x轴标签数量
        if (!gyList.isEmpty()) {
            chart.getXAxis().setLabelCount(gyList.size(), false);
        }

        //线条数据
        LineDataSet set1 = new LineDataSet(gyList, "高压");
        set1.setColor(Color.argb(100, 254, 120, 120));                              // 线条颜色
        set1.setLineWidth(1f);                                                      // 线条的粗细
        set1.setDrawFilled(true);                                                   // 是否填充颜色
        set1.setDrawCircles(false);                                                 // 是否绘制点
        set1.setDrawValues(false);                                                  // 坐标点数值显示
        set1.setFillColor(Color.argb(80, 254, 120, 120));

        LineDataSet set2 = new LineDataSet(dyList, "低压");
        set2.setColor(Color.argb(100, 48, 171, 227));
        set2.setLineWidth(1f);
        set2.setDrawFilled(true);
        set2.setDrawCircles(false);
        set2.setDrawValues(false);
        set2.setFillAlpha(100);     // 设置颜色透明度
        set2.setFillColor(Color.argb(80, 48, 171, 227));

        // Replacing the chart's data drops any earlier data sets, so each render shows only the
        // current points.
        LineData data = new LineData(set1, set2);
        chart.setData(data);

        //设置x轴
        XAxis xAxis = chart.getXAxis();
        xAxis.setLabelRotationAngle(-10f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);//设置最小间隔，防止当放大时，出现重复标签。
        xAxis.setGranularityEnabled(true);
        xAxis.setTextSize(8f);
        //重置x轴坐标点的内容
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int i = (int) value;
                try {
                    XYInfo xyInfo = xyInfos.get(i);
                    long millis = TimeUtils.string2Millis(xyInfo.getTime(), "yyyy-MM-dd HH:mm:ss");
                    return TimeUtils.millis2String(millis, "MM-dd HH:mm");
                } catch (Exception e) {
                    return "";
                }
            }
        });

        YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setLabelCount(5, false);
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setSpaceTop(20f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend legend = chart.getLegend();
        // Unlike the heart rate chart, this one shows a legend at the top left, because its two
        // lines need telling apart.
        legend.setEnabled(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setYOffset(10f);

        chart.getDescription().setEnabled(false);
        // Touch is turned back on here, reversing the setting in initPressureChart once data is
        // present. Pinch zoom stays off.
        chart.setTouchEnabled(true);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);

        // Animates both axes over 1000 ms, then invalidate forces a redraw with the new data.
        chart.animateXY(1000, 1000);
        chart.invalidate();
    }

    /**
     * Heart rate version of setPressureChartData. It draws one filled line, hides the legend, and
     * sets the label count from the number of points when there are any.
     */
    private void setHeartRateChartData(LineChart chart, List<Entry> xlList) {
        //修改x轴标签数量
        if (!xlList.isEmpty()) {
            chart.getXAxis().setLabelCount(xlList.size(), false);
        }

        LineDataSet set2 = new LineDataSet(xlList, "心率");
        set2.setColor(Color.argb(100, 48, 171, 227));
        set2.setLineWidth(1f);
        set2.setDrawFilled(true);
        set2.setDrawCircles(false);
        set2.setDrawValues(false);
        set2.setFillAlpha(100);     // 设置颜色透明度
        set2.setFillColor(Color.argb(80, 48, 171, 227));

        LineData data = new LineData(set2);
        chart.setData(data);

        //设置x轴
        XAxis xAxis = chart.getXAxis();
        xAxis.setLabelRotationAngle(-10f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);//设置最小间隔，防止当放大时，出现重复标签。
        xAxis.setGranularityEnabled(true);
        xAxis.setTextSize(8f);

        //重置x轴坐标点的内容
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int i = (int) value;
                try {
                    XYInfo xyInfo = xyInfos.get(i);
                    long millis = TimeUtils.string2Millis(xyInfo.getTime(), "yyyy-MM-dd HH:mm:ss");
                    return TimeUtils.millis2String(millis, "MM-dd HH:mm");
                } catch (Exception e) {
                    return "";
                }
            }
        });
        YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setLabelCount(5, false);
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setSpaceTop(20f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);

        chart.animateXY(1000, 1000);
        chart.invalidate();
    }
}
