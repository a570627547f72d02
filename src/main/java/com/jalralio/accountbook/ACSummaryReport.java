/*
 * Shows a summary report as a list in one of two modes, chosen by the launching intent:
 * per-section balance summaries of the current workspace, or upcoming transactions grouped by
 * month from the period history. loadData fetches or reuses the data, and buildRows flattens it
 * into a list of Option rows. SummaryAdapter turns each row into a chart, header or entry view,
 * using getEntry and fillRowViews to map a row back to its data. The rows list, summary and
 * summaryType are shared state read by every step, so rows must be rebuilt after summary or the
 * history changes and before the adapter is notified.
 */
package com.jalralio.accountbook;

import app.model.Account;
import app.model.ApiResponse;
import app.model.BalanceSummary;
import app.model.MonthlyTransactions;
import app.model.Totals;
import app.model.Workspace;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;

import app.util.AppUtils;
import app.util.Option;

import I0.DefterApi;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ACSummaryReport extends BaseActivity {
	private ArrayAdapter adapter = null;
	private ListView listView = null;
	
	/**
	 * Set once in onCreate from the intent extra, and read by every loading, row-building and
	 * binding step.
	 */
	private SummaryType summaryType = SummaryType.Book;
	/**
	 * The workspace that Book rows and the chart are built from. It is assigned before buildRows
	 * runs, either directly from currentSettings() or in the storage callback. Upcoming mode reads
	 * the appState() history instead.
	 */
	private Workspace summary = null;
	/**
	 * Flat row list in which each Option's position is its adapter position. buildRows replaces it
	 * with a new list rather than clearing it.
	 */
	private List rows = new ArrayList<>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activitySummaryReport);

		setupToolbar();
		setTitle(ResourceIds2.summaryReport);
		setToolbarIcon(DrawableRes.iconBookSummary);
		applyStatusBarColor(ColorIds.primary);
		
		// Any value other than 1, including a missing extra (which defaults to 0), gives the Book
		// summary.
		int sType = getIntent().getIntExtra("type", 0);
		if(sType == 1) {
			summaryType = SummaryType.Upcoming;
			setTitle(ResourceIds2.upcoming);
			setToolbarIcon(DrawableRes.iconUpcoming);
		}
		
		listView = (ListView) findViewById(ResourceIds.summaryList);
		// The adapter must exist before loadData runs, because both loading paths call
		// adapter.clear() and notifyDataSetChanged() once rows are built.
		adapter = new SummaryAdapter();
		listView.setAdapter(adapter);		
		loadData();
		bindListeners();
		logScreenName("SummaryReport");
	}
	
	/**
	 * Maps an adapter position to the balance summary it shows, or null when the position is past
	 * the end or the Book section lookup finds nothing. Book rows use option.index for the section
	 * and option.limit for the entry within it. Rows tagged TOTAL skip the section and take
	 * option.limit from summary.unpaidAccounts. Upcoming rows use the same pair on the month
	 * buckets of the period history.
	 */
	private BalanceSummary getEntry(int position) {
		if(position < rows.size()) {
			Option option = (Option) rows.get(position);
			switch (summaryType) {
			case Book:
				if("TOTAL".equals(option.text)) {
					return (BalanceSummary) summary.unpaidAccounts.get(option.limit);
				}
				
				Workspace.Section section = (Workspace.Section) AppUtils.getItemAt(summary.sections, option.index);
				if(section != null) {
					return (BalanceSummary) AppUtils.getItemAt(section.summaries, option.limit);
				}
				break;
			case Upcoming:
				MonthlyTransactions.MonthBucket bucket = (MonthlyTransactions.MonthBucket) appState().getPeriod().historyData.groups.get(option.index);
				return (BalanceSummary) bucket.transactions.get(option.limit);
			}
		}
		return null;
	}
	
	public enum SummaryType {
		Book,
		Upcoming
	}

	/**
	 * Right axis hidden, empty description, legend at bottom right. Both the x axis and the amount
	 * axis start at 0, and x granularity of 1 with centred labels gives one label per bar group.
	 */
	private void styleChart(HorizontalBarChart chart) {
		Description chD = new Description();
		chD.setText("");
		chart.getAxisRight().setEnabled(false);
		chart.setDescription(chD);
		chart.setNoDataText(resolveString(ResourceIds2.noData).toUpperCase());
		chart.setNoDataTextColor(colorOf(ColorIds.noDataText));
		
		Legend legend = chart.getLegend();
		legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
		legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		legend.setTextColor(colorOf(ColorIds.textPrimary));      
		
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setAxisMinimum(0f);
		xAxis.setAxisLineColor(colorOf(ColorIds.textPrimary));
		xAxis.setGridColor(colorOf(ColorIds.primary));
		xAxis.setTextColor(colorOf(ColorIds.textPrimary));
		xAxis.setGranularity(1f);
		xAxis.setCenterAxisLabels(true);
		
		YAxis axisLeft = chart.getAxisLeft();
		axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		axisLeft.setLabelCount(4);
		axisLeft.setGridColor(ColorUtils.setAlphaComponent(colorOf(ColorIds.gridLine), 128));
		axisLeft.setAxisLineColor(colorOf(ColorIds.primary));
		axisLeft.setTextColor(colorOf(ColorIds.textPrimary));
		axisLeft.setAxisMinimum(0f);
	}
	
	/**
	 * When the workspace is not home size, its own data is used at once. Otherwise the full
	 * workspace is fetched from storage, and rows are built only when it arrives. Does nothing
	 * when currentSettings() is null, and skips a second fetch while progress is showing.
	 */
	private void loadBookSummary() {
		if(currentSettings() != null) {
			summary = currentSettings();
			if(!currentSettings().isHomeSize()) {
				buildRows();
				// clear() empties the list the adapter was constructed with, not the new rows
				// list. The shown count still follows the new list because getCount reads the rows
				// field.
				adapter.clear();
				adapter.notifyDataSetChanged();
			} else {
				if(!isProgressShowing()) {
					setProgressVisible(true);
					getStorage().loadWorkspace(currentSettings().id, new DefterApi.Callback() {
						@Override
						public void onResult(Object result) {
							Workspace response = (Workspace) result;
							handleWorkspace(response);
						}

						// Hides progress in both outcomes. A valid response replaces summary and
						// rows are rebuilt on the UI thread; otherwise the error is shown and the
						// old rows stay.
						private void handleWorkspace(Workspace response) {
							setProgressVisible(false);
							if(response.isValid()) {
								summary = response;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										buildRows();
										adapter.clear();
										adapter.notifyDataSetChanged();
									}
								});
								return;
							}
							showError(response, "booksummary");
						}
					});
				}
			}
		}
		
	}
	
	private void loadData() {
		switch (summaryType) {
			case Book:
				loadBookSummary();
				break;
			case Upcoming:
				loadUpcoming();
				break;
		}
	}
	
	/**
	 * Loads the period history and rebuilds the month rows from it. Returns at once if a load is
	 * already in progress, as judged by the progress indicator.
	 */
	private void loadUpcoming() {
		if(isProgressShowing()) {	
			return;
		}

		setProgressVisible(true);
		appState().getPeriod().loadHistory(new DefterApi.Callback() {
			@Override
			public void onResult(Object result) {
				ApiResponse response = (ApiResponse) result;
				handleResponse(response);
			}
			
			private void handleResponse(ApiResponse response) {
				setProgressVisible(false);
				// Rows are rebuilt only when isSuccess() returns true; for any other result
				// the list is left as it was.
				if(response.isSuccess()) {
					// Rows and the adapter are changed only inside runOnUiThread, the thread on
					// which the list reads them.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buildRows();
							adapter.clear();
							adapter.notifyDataSetChanged();
						}
					});					
				}
			}			
		});
	}
	
	/**
	 * Entry rows are the only enabled rows (see isEnabled), but clicking them has no effect.
	 */
	private void bindListeners() {
		((ListView) findViewById(ResourceIds.summaryList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Rows have no click action.
			}
		});
	}
	
	/**
	 * Upcoming: each month bucket with a balance, at least one transaction and a type other than
	 * Others gets a header followed by one entry per transaction. The index counts every bucket,
	 * skipped ones too, so it stays the bucket's position in groups.
	 */
	private void buildRows() {
		rows = new ArrayList();
		switch (summaryType) {
			case Upcoming:
				if(appState().getPeriod().historyData.groups != null) {
					int index = 0;
					for(MonthlyTransactions.MonthBucket bucket : (List<MonthlyTransactions.MonthBucket>) appState().getPeriod().historyData.groups) {
						if(bucket.balance != null && bucket.transactions.size() > 0 
						 && bucket.bucket != MonthlyTransactions.BucketType.Others) {
							rows.add(new Option(true, index, -1, ""));
							for(int i = 0; i < bucket.transactions.size(); i++) {
								rows.add(new Option(index, i, ""));
							}
						}
						index++;
					}
				}
				break;
			// Book starts with the chart row, then a header and entries for each section that has
			// summaries. For sections A (2 summaries), B (none) and C (1), the rows are: chart,
			// header 0, entries (0,0) and (0,1), header 2, entry (2,0). Two sections are counted,
			// so the TOTAL block follows with header index 3.
			case Book:
				Workspace response = summary;
				int sectionCount = 0;
				
				// Its -1 values make getItemViewType treat it as the chart row.
				rows.add(new Option(true, -1, -1, "TOP_CHART"));
				
				if(AppUtils.sizeOf(response.sections) > 0) {
					for(int i=0;i<response.sections.size();i++) {
						Workspace.Section section = (Workspace.Section) response.sections.get(i);
						if(AppUtils.sizeOf(section.summaries) > 0) {
							rows.add(new Option(true, i, -1, ""));
							for(int j = 0; j < section.summaries.size(); j++) {
								rows.add(new Option(i, j, ""));
							}
							sectionCount++;
						}
					}
					// The total block only appears when more than one section has entries
					if(sectionCount > 1) {
						// A header index equal to sections.size() sends fillRowViews to its total
						// branch. The entries carry the TOTAL text, which makes getEntry read them
						// from unpaidAccounts.
						rows.add(new Option(true, response.sections.size(), -1, "TOTAL"));				
						for(int j = 0; j < response.unpaidAccounts.size(); j++) {
							rows.add(new Option(response.unpaidAccounts.size(), j, "TOTAL"));
						}
					}
				}
				break;
		}
	}
	
	/**
	 * Fills a header row. Upcoming headers show only the bucket label. Book headers show the
	 * section type name, or the total label with summary.balance for the TOTAL header, whose index
	 * is past the last section. A Book amount is shown only when it is not zero.
	 */
	private String fillRowViews(Option option, TextView tvLeft, TextView tvRight) {
		double amount = 0;
		String type = "";
		
		switch (summaryType) {
		case Upcoming:
			MonthlyTransactions.MonthBucket bucket = (MonthlyTransactions.MonthBucket) appState().getPeriod().historyData.groups.get(option.index);
			type = bucket.getLabel();
			tvRight.setVisibility(View.GONE);
			break;
		case Book:
			if(option.index < summary.sections.size()) {
				Workspace.Section section = (Workspace.Section) summary.sections.get(option.index);
				amount = section.total;
				type = Account.typeName(section.typeId);
			} else {
				amount = summary.balance;
				type = resolveString(ResourceIds2.total);
			}
			if(amount != 0) {
				tvRight.setVisibility(View.VISIBLE);
				tvRight.setText(AppUtils.formatMoney(amount));				
			} else {
				tvRight.setVisibility(View.GONE);
				tvRight.setText("");
			}			
			break;
		}
		

		tvLeft.setText(type);
		
		return "";
	}
	
	/**
	 * Builds a grouped horizontal bar chart with one group per charted section: positive totals in
	 * one set and the magnitude of negative totals in the other. It is rebuilt and re-animated
	 * each time the chart row is bound.
	 */
	public void populateChart(HorizontalBarChart chart) {			
		List<BarEntry> entries1 = new ArrayList<BarEntry>();
		List<BarEntry> entries2 = new ArrayList<BarEntry>();
		
		List<String> labels = new ArrayList<String>();
		List<Workspace.Section> sections = summary.sections;
		
		int index = 0;
		int sectionsCount = 0;
		
		Totals totals = new Totals();
		
		if(sections != null) {
			for(Workspace.Section section : sections) {
				// Type 6 is never charted, type 7 only outside Home plans
				if(section.typeId == 6 || section.typeId <= 0
						|| (currentSettings().planSize == Workspace.PlanSize.Home && section.typeId == 7)) {
					continue;
				}
				
				// A section without summaries still gets a label and zero bars, but does not add
				// to sectionsCount. So a workspace whose charted sections are all empty falls into
				// the placeholder case.
				if(section.summaries.size() > 0) {
					Totals sectionTotals = Workspace.sumBalance(currentSettings().getCurrency(), section.summaries);
					entries1.add(new BarEntry(index, (float) sectionTotals.positive));
					entries2.add(new BarEntry(index, (float) Math.abs(sectionTotals.negative)));
					sectionsCount ++;
					totals.positive +=  sectionTotals.positive;
					totals.negative += sectionTotals.negative;
					totals.total += sectionTotals.total;
				} else {
					entries1.add(new BarEntry(index, 0));
					entries2.add(new BarEntry(index, 0));
				}
				String label = Account.typeName(section.typeId);
				labels.add(label);
				index++;
			}
		}
		 
		boolean isEmpty = false;
		if(sectionsCount < 1) {
			isEmpty = true;
		}

		if(isEmpty) {
			// Placeholder bars shown when there is nothing to chart
			entries1.clear();
			entries2.clear();
			labels.clear();
			index = 0;

			// These type ids are passed to Account.typeName for the labels. Only the first
			// labelKeys.length values (6, or 5 for Home plans) of each value array are used.
			int[] labelKeys = new int[] {1, 4, 3, 5, 7, 2};

			if(currentSettings().planSize == Workspace.PlanSize.Home) {
				labelKeys = new int[] {1, 4, 3, 5, 2};
			}

			int[] valueKeys1 = new int[] {19,98,10,10,4,83,47,99};
			int[] valueKeys2 = new int[] {6,13,27,50,27,24,59,55};

			for(int i=0;i<labelKeys.length;i++) {
				float f1 = valueKeys1[i];
				float f2 = valueKeys2[i];

				entries1.add(new BarEntry(index, f1));
				entries2.add(new BarEntry(index, f2));
				labels.add(Account.typeName(labelKeys[i]));
				index++;
			}
		} else if(sectionsCount > 2) {
			labels.add(resolveString(ResourceIds2.total));
			entries1.add(new BarEntry(index, (float) totals.positive));
			entries2.add(new BarEntry(index, (float) Math.abs(totals.negative)));
		}
		
		// All three lists are reversed together so labels stay paired with their bars. groupBars
		// later places entries by list position, so the first section ends up furthest from x = 0.
		Collections.reverse(entries1);
		Collections.reverse(entries2);
		Collections.reverse(labels);
		
		// Negative magnitudes use the money-out colour and positives the money-in colour. In
		// placeholder mode both are given a low alpha.
		int color1 = colorOf(ColorIds.moneyOut); // money out
		if(isEmpty) {
			color1 = ColorUtils.setAlphaComponent(color1, 0x20);
		}
		
		int color2 = isEmpty ? ColorUtils.setAlphaComponent(colorOf(ColorIds.textPrimary), 64) : colorOf(ColorIds.moneyIn); // money in
		
		// Blanks the value label drawn on each bar.
		ValueFormatter blankFormatter = new DefaultValueFormatter(0) {			
			@Override
			public String getFormattedValue(float value) {
				return "";
			}
		};
		
		final List labels2 = labels;
		// Rounds the axis value to a group index and returns that label upper-cased, or blank when
		// the index falls outside labels.
		ValueFormatter typeFormatter = new ValueFormatter() {	
			@Override
			public String getFormattedValue(float value) {				
				int idx = Math.round(value);
				if(idx >= 0 && labels2 != null && labels2.size() > idx) {
					return ((String)labels2.get(idx)).toUpperCase();
				}
				return "";
			}
		};
		
		// Amount axis labels, formatted with zero decimal places.
		ValueFormatter amtFormatter = new DefaultAxisValueFormatter(0) {			
			@Override
			public String getFormattedValue(float value) {
				return AppUtils.formatWithDigits(Double.parseDouble("" + value), 0);
			}
		};
		
		// The "-" set holds entries2 (negative magnitudes) and the "+" set holds entries1. Because
		// it is added first, the "-" set is the first bar in each group.
		BarDataSet todaySet = new BarDataSet(entries2, "-");
		todaySet.setColors(color1);
		todaySet.setValueTextColor(color1);
		todaySet.setValueTextSize(10f);
		todaySet.setValueFormatter(blankFormatter);
		
		BarDataSet dueSet = new BarDataSet(entries1, "+");
		dueSet.setColors(color2);
		dueSet.setValueTextColor(color2);
		dueSet.setValueTextSize(10f);
		dueSet.setValueFormatter(blankFormatter);
		
		ArrayList dataSets = new ArrayList<>();
		dataSets.add(todaySet);
		dataSets.add(dueSet);
		
		BarData data = new  BarData(dataSets);
		chart.clear();
		chart.setData(data);
		// Bar width must be set before groupBars, which uses it. Group width is (0.5 + -0.1) × 2
		// sets + 0.2 group space = 1.0, so group i spans i to i+1.
		chart.getBarData().setBarWidth(0.5f);
		
		chart.groupBars(0, 0.2F, -0.1F);

		// Styling follows setData. styleChart sets the x minimum of 0 that pairs with the maximum
		// set below.
		styleChart(chart);

		
		XAxis axis = chart.getXAxis();
    	axis.setValueFormatter(typeFormatter);
    	// The axis ends after the last group (each group is 1 wide); entries1 includes the total
    	// bar when one was added.
    	axis.setAxisMaximum(entries1.size());
    	
    	YAxis axisLeft = chart.getAxisLeft();
    	axisLeft.setValueFormatter(amtFormatter);
    	
		chart.getLegend();
		
		chart.invalidate();
		
		chart.animateY(1000);
	}
	
	/**
	 * Binds three view types: 2 for the chart row (index -1), 1 for enabled headers, and 0 for
	 * entries. getCount reads the rows field, so a rebuilt list appears after
	 * notifyDataSetChanged.
	 */
	private class SummaryAdapter extends ArrayAdapter {
        public SummaryAdapter() {
        	super(ACSummaryReport.this, LayoutIds.listItem, rows);
        }
        @Override
        public int getCount() {
        	return rows.size();
        }        
        @Override
        public boolean isEnabled(int position) {        	
            // Only entry rows are clickable; chart and header rows are not.
            return getItemViewType(position) == 0;
        }
        @Override
        public int getViewTypeCount() {
        	// Must match the three types returned below, so that ListView recycles a convertView
        	// only between rows of the same layout.
        	return 3;
        }
        @Override
        public int getItemViewType(int position) {
        	if(position < rows.size()) {
        		Option option = (Option) rows.get(position);
        		// This is checked before the enabled flag, so the chart row is type 2 even though
        		// it is built with the same true flag as headers.
        		if(option.index == -1) {
        			return 2;
        		}
        		if(option.enabled) {
        			return 1;
        		}
        	}
        	return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			Option option = (Option) rows.get(position);
			View v = convertView;
			
			int viewType = getItemViewType(position);			
			switch (viewType) {
				case 0:
					if (v == null) {
						v = getLayoutInflater().inflate(LayoutIds.summaryEntryRow, parent, false);
					}
					
					TextView tvT = (TextView) v.findViewById(ResourceIds.entryTitle);
					TextView tvA = (TextView) v.findViewById(ResourceIds.entrySubtitle);
					TextView tvC = (TextView) v.findViewById(ResourceIds.entryCount);
					TextView tvR = (TextView) v.findViewById(ResourceIds.entryBalance);
					TextView currencyText = (TextView) v.findViewById(ResourceIds.entryConverted);
					TextView tvCred = (TextView) v.findViewById(ResourceIds.entryCredit);
					TextView tvDeb = (TextView) v.findViewById(ResourceIds.entryDebit);
					TextView tvS = (TextView) v.findViewById(ResourceIds.entrySeparator);

					// A null summary blanks the row and hides its amount views instead of failing.
					BalanceSummary row = getEntry(position);
					if(row != null) {
						tvT.setText(!AppUtils.isEmpty(row.unit.symbolGlobal) ? row.unit.symbolGlobal : "");
						tvA.setText(!AppUtils.isEmpty(row.unit.symbol) ? row.unit.symbol : "");
						tvC.setText(row.count + "");
						tvR.setText(AppUtils.formatNumber(row.balance.total, row.unit.isDecimal));
						tvR.setTextColor(colorOf(row.balance.total < 0 ? ColorIds.negativeAmount : ColorIds.textPrimary));

						// The debit/credit split is shown only when the summary has both a
						// positive and a negative part.
						if(row.balance.positive > 0.0d && row.balance.negative < 0.0d) {
							tvDeb.setText(AppUtils.formatNumber(row.balance.positive, row.unit.isDecimal));
		        			tvCred.setText(AppUtils.formatNumber(row.balance.negative, row.unit.isDecimal));

		        			tvCred.setVisibility(View.VISIBLE);
		        			tvDeb.setVisibility(View.VISIBLE);
		        			tvS.setVisibility(View.VISIBLE);
						} else {
							tvCred.setVisibility(View.GONE);
		        			tvDeb.setVisibility(View.GONE);
		        			tvS.setVisibility(View.GONE);
						}

						// A positive rate adds a converted total; e.g. a total of 200 at rate 0.5
						// shows 100.0 formatted as money.
						if(row.unit != null && row.unit.rate > 0d) {
							currencyText.setVisibility(View.VISIBLE);
							currencyText.setText(AppUtils.formatMoney(row.balance.total * row.unit.rate));
						} else {
							currencyText.setVisibility(View.GONE);
							currencyText.setText("");
						}
					} else {
						tvT.setText("");
						tvA.setText("");
						tvC.setText("");
						tvR.setVisibility(View.INVISIBLE);
						currencyText.setVisibility(View.GONE);
						tvCred.setVisibility(View.INVISIBLE);
	        			tvDeb.setVisibility(View.INVISIBLE);
	        			tvS.setVisibility(View.INVISIBLE);
					}
					break;
				case 1:
					if (v == null) {
						v = getLayoutInflater().inflate(LayoutIds.summaryHeaderRow, parent, false);
					}
					TextView tvLeft = (TextView) v.findViewById(ResourceIds.headerTitle);
					TextView tvRight = (TextView) v.findViewById(ResourceIds.headerAmount);
					
					v.findViewById(ResourceIds.headerSeparator).setVisibility(View.GONE);
					tvRight.setTextColor(colorOf(ColorIds.textPrimary));
					
					// Header text and amount come from fillRowViews, which looks up the row's data
					// by option.index.
					fillRowViews(option, tvLeft, tvRight);
					break;
				case 2:
					if (v == null) {
						v = getLayoutInflater().inflate(LayoutIds.summaryChartRow, parent, false);
					}
					HorizontalBarChart chart = (HorizontalBarChart) v.findViewById(ResourceIds.chart);
					// The chart is rebuilt from summary each time this row is bound, including
					// when a recycled view is reused.
					populateChart(chart);
					break;
			}
			
			return v;
        }
    }
}
