/*
 * Shows exchange rates for the current book's currency as a list. onCreate binds a RateAdapter to
 * the list and calls loadRates, which requests an ExchangeRates result through
 * appState().fetchProfile. On success it replaces the rates field on the UI thread and notifies
 * the adapter, which reads that field for its count and its rows.
 */
package com.jalralio.accountbook;

import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;

import app.model.CurrencyInfo;
import app.model.ExchangeRates;

import app.util.AppUtils;

import I0.DefterApi;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class ACExchangeList
  extends BaseActivity
{
  /**
   * Starts empty, so the adapter has a list before the first response arrives; it is replaced when
   * loading succeeds.
   */
  private ExchangeRates rates = new ExchangeRates();
  private ArrayAdapter adapter = null;
  private ListView listView = null;
  /**
   * Formats rate dates as day, short month name and four-digit year.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
  
  private void loadRates()
  {
    setProgressVisible(true);
    appState().fetchProfile(new DefterApi.Callback()
    {
      public void onResult(Object paramAnonymousObject)
      {
        handleRates((ExchangeRates)paramAnonymousObject);
      }
      
      public void handleRates(final ExchangeRates paramAnonymousExchangeRates)
      {
        setProgressVisible(false);
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            if ((paramAnonymousExchangeRates != null) && (paramAnonymousExchangeRates.isSuccess()))
            {
              // getCount and getView read this field directly, so the new list is shown once the
              // adapter is notified.
              rates = paramAnonymousExchangeRates;
              adapter.clear();
              adapter.notifyDataSetChanged();
            }
          }
        });
      }
    });
  }
  
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(LayoutIds.activity_exchange_list);
    setupToolbar();
    setTitle("EXCHANGE: " + currentSettings().getCurrency().symbolGlobal);
    setToolbarIcon(DrawableRes.ic_toolbar_exchange);
    listView = ((ListView)findViewById(ResourceIds.exchange_list));
    RateAdapter rateAdapter = new RateAdapter();
    adapter = rateAdapter;
    listView.setAdapter(rateAdapter);
    loadRates();
    logScreenName("AccountUnit");
  }
  
  private class RateAdapter
    extends ArrayAdapter
  {
    public RateAdapter()
    {
      super(ACExchangeList.this, LayoutIds.adapter_item, ACExchangeList.this.rates.rates);
    }
    
    /**
     * The count follows the current rates field, not the list the superclass was constructed with.
     */
    public int getCount()
    {
      return AppUtils.sizeOf(rates.rates);
    }
    
    public boolean isEnabled(int paramInt)
    {
      return true;
    }
    
    public int getViewTypeCount()
    {
      return 2;
    }
    
    public int getItemViewType(int paramInt)
    {
      return 0;
    }
    
    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      if (getItemViewType(paramInt) != 0) {
        return paramView;
      }
      View localObject1 = paramView;
      if (paramView == null) {
        localObject1 = getLayoutInflater().inflate(LayoutIds.exchange_rate_row, paramViewGroup, false);
      }
      // A position past the end of the list gets its row back unfilled.
      if (rates.rates.size() > paramInt)
      {
        CurrencyInfo info = (CurrencyInfo)rates.rates.get(paramInt);
        TextView symbolText = (TextView)localObject1.findViewById(ResourceIds.currency_symbol_text);
        TextView dateText = (TextView)localObject1.findViewById(ResourceIds.rate_date_text);
        TextView localTextView = (TextView)localObject1.findViewById(ResourceIds.rate_value_text);
        symbolText.setText(info.symbolGlobal);
        dateText.setText(ACExchangeList.dateFormat.format(info.date));
        double d1 = info.rate;
        // Shows the inverse of the stored rate: a rate of 4.0 is shown as 0.25, and a rate of zero
        // is shown as 0 rather than being divided.
        localTextView.setText(AppUtils.formatAmount(Double.valueOf(d1 != 0.0D ? 1.0D / d1 : 0.0D)));
      }
      return localObject1;
    }
  }
}
