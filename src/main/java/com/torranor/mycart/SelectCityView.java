/*
 * Three-step picker over assets/region.txt in one list: provinces first, then the chosen
 * province's cities, then their districts. Each line is split into a String array. showList
 * filters the arrays by the choices made so far and fills the adapter with distinct names. The
 * third tap finishes with result code 2.
 */
package com.torranor.mycart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torranor.global.BaseActivity;
import com.torranor.scanpay.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择省、市、区县（assets/region.txt，每行：省 市 区县），返回 2
 */
public class SelectCityView extends BaseActivity {

	private List<String[]> regions = new ArrayList<String[]>();
	private String province, city;
	private TextView title;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("region.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					// Lines are trimmed and split on runs of whitespace, so "A  B C" becomes {A,
					// B, C}; blank lines are skipped.
					regions.add(line.trim().split("\\s+"));
				}
			}
			reader.close();
		} catch (Exception e) {
			// If reading fails, the lines read so far stay, and the list may show fewer names or
			// none.
			e.printStackTrace();
		}
		setContentView(R.layout.spcatelistview);
		findViewById(R.id.loadingview).setVisibility(View.GONE);
		findViewById(R.id.nodataview).setVisibility(View.GONE);
		findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		title = (TextView) findViewById(R.id.title_bar_name);
		ListView listView = (ListView) findViewById(R.id.tableView);
		adapter = new ArrayAdapter<String>(this, R.layout.spcatecell, R.id.title);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				// The first null field decides the step. The first tap sets province, the second
				// sets city, and the third returns the district.
				if (province == null) {
					province = name;
				} else if (city == null) {
					city = name;
				} else {
					Intent intent = new Intent();
					intent.putExtra("province", province);
					intent.putExtra("city", city);
					intent.putExtra("disName", name);
					setResult(2, intent);
					finish();
					return;
				}
				showList();
			}
		});
		showList();
	}

	private void showList() {
		adapter.clear();
		for (String[] region : regions) {
			if ((province == null || province.equals(region[0])) && (city == null || city.equals(region[1]))) {
				// The name shown is the column for the current step. getPosition keeps each name
				// once, since many lines share a province or a city.
				String name = province == null ? region[0] : city == null ? region[1] : region[2];
				if (adapter.getPosition(name) < 0) {
					adapter.add(name);
				}
			}
		}
		title.setText(province == null ? "选择省份" : city == null ? "选择城市" : "选择区县");
	}

}
