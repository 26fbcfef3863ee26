/*
 * Shows a referral-reward panel as a grid that is rebuilt on every resume. onCreateView inflates
 * the layout, finds the title, slogan and container views, and loads and sorts the model list.
 * onResume then calls reload, which clears the container and fills it with one of two grids.
 * Non-premium users see 20 icons; premium users see one progress tile per model. reload reads
 * isPremium, premiumCount and installCount, which this class never assigns, so they must be set
 * before reload runs.
 */
package com.alnolia.ui.dashboard;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.R;
import com.alnolia.model.descriptor.Model;
import com.alnolia.model.descriptor.Models;
import com.alnolia.ui.views.ICVTextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressLint("ValidFragment")
public class DashboardShareFragment extends Fragment {

	protected boolean isTablet;
	protected boolean isPremium;

	protected int premiumCount;
	protected int installCount;

	private LinearLayout layoutContainer;
	private TextView labelTitle;
	private TextView labelSlogan;

	private List<Model> models;

	/**
	 * The tablet flag sets the column counts: 5 versus 3 icons, or 3 versus 2 tiles.
	 */
	public DashboardShareFragment(boolean isTablet) {
		this.isTablet = isTablet;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.dashboard_share, container,
				false);

		labelTitle = (TextView) viewRoot.findViewById(R.id.label_title);
		labelSlogan = (TextView) viewRoot.findViewById(R.id.label_slogan);

		// Arrays.asList gives a fixed-size list backed by the loaded array, and sorting it in
		// place is allowed; the sort requires Model to be comparable.
		models = Arrays.asList(Models.load(getActivity()).models);
		Collections.sort(models);

		layoutContainer = (LinearLayout) viewRoot
				.findViewById(R.id.layout_container);

		return viewRoot;
	}

	@Override
	public void onResume() {
		super.onResume();

		reload();
	}

	protected void reload() {
		// Skips the rebuild if onCreateView has not run yet or the fragment has no activity.
		if (layoutContainer == null || getActivity() == null)
			return;

		// Clearing first keeps repeated resumes from stacking duplicate rows.
		layoutContainer.removeAllViews();

		if (!isPremium) {
			labelTitle.setText("SHARE & EVOLVE");
			labelSlogan.setText(R.string.ui_win_premium);

			int row;
			int count = 20;
			if (isTablet)
				row = 5;
			else
				row = 3;

			// rounds up so a partially filled last row is shown too
			for (int r = 0; r < (count + row - 1) / row; r++) {
				LinearLayout layout = new LinearLayout(
						layoutContainer.getContext());
				layout.setWeightSum(row);

				// On a phone (row 3, count 20) this gives 7 rows; the last row holds only icons 18
				// and 19. Its weight sum of 3 keeps them at one-third width each.
				for (int c = 0; (row * r) + c < count && c < row; c++) {
					ImageView viewImage = new ImageView(getActivity());
					viewImage.setScaleType(ScaleType.FIT_CENTER);
					// The first installCount icons are drawn as selected; with installCount 4,
					// icons 0 to 3 are selected.
					if ((row * r) + c < installCount)
						viewImage
								.setImageResource(R.drawable.profile_default_selected);
					else
						viewImage.setImageResource(R.drawable.profile_default);
					layout.addView(viewImage);

					// These params only exist once addView has run, and they are changed in place.
					// A width of 0 with weight 1 splits the row equally.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewImage
							.getLayoutParams();
					params.width = 0;
					params.height = LayoutParams.MATCH_PARENT;
					params.weight = 1;
					params.leftMargin = 10;
					params.rightMargin = 10;
				}

				layoutContainer.addView(layout);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout
						.getLayoutParams();
				params.width = LayoutParams.MATCH_PARENT;
				// Each icon row is twice the standard row height.
				params.height = layoutContainer.getResources()
						.getDimensionPixelSize(R.dimen.row_height) * 2;
				params.topMargin = 10;
				params.bottomMargin = 10;
			}
		} else {
			labelTitle.setText("SHARE & WIN");
			labelSlogan.setText(R.string.ui_win_theme);

			int row;
			int count = models.size();

			if (isTablet)
				row = 3;
			else
				row = 2;

			LayoutInflater inflater = LayoutInflater
					.from(layoutContainer.getContext());
			// rounds up so a partially filled last row is shown too
			for (int r = 0; r < (count + row - 1) / row; r++) {
				LinearLayout layout = new LinearLayout(
						layoutContainer.getContext());
				layout.setWeightSum(row);

				for (int c = 0; (row * r) + c < count && c < row; c++) {
					// Inflating with a null parent drops the root's XML layout params, so addView
					// below supplies defaults, which are then overwritten.
					View view = inflater.inflate(R.layout.dashboard_win_theme,
							null);
					Model model = models.get((row * r) + c);
					int tot = model.getReferallNumPremiumCount();
					int value = premiumCount;

					ImageView imageView = (ImageView) view
							.findViewById(R.id.image);
					// The unlocked icon variant is used once premiumCount reaches the model's
					// target.
					if (value < tot)
						imageView.setImageResource(model.getIcon(
								layoutContainer.getContext(), false));
					else
						imageView.setImageResource(model.getIcon(
								layoutContainer.getContext(), true));

					LinearLayout layoutProgress = (LinearLayout) view
							.findViewById(R.id.layout_progress);
					View viewProgress = view.findViewById(R.id.view_progress);

					// The bar fills premiumCount out of tot; with tot 5 and value 2 it covers two
					// fifths of the gray track. A target of 0 uses a black track of sum 1, so any
					// positive count fills it.
					if (tot == 0) {
						layoutProgress.setBackgroundColor(Color.BLACK);
						layoutProgress.setWeightSum(1);
					} else {
						layoutProgress.setBackgroundColor(Color.GRAY);
						layoutProgress.setWeightSum(tot);
					}
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) viewProgress
							.getLayoutParams();
					params1.weight = value;

					ICVTextView label = (ICVTextView) view
							.findViewById(R.id.label);
					// Shows the remaining count, e.g. tot 5 and value 2 prints 3; otherwise the
					// won text.
					if (value < tot)
						label.setText(model.name.toUpperCase()
								+ "\n"
								+ layoutContainer.getContext().getString(
										R.string.ui_win_theme_rem) + " "
								+ (tot - value));
					else
						label.setText(model.name.toUpperCase()
								+ "\n"
								+ layoutContainer.getContext().getString(
										R.string.ui_win_theme_won));

					layout.addView(view);

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
							.getLayoutParams();
					params.width = 0;
					params.height = LayoutParams.MATCH_PARENT;
					params.weight = 1;
					params.leftMargin = 25;
					params.rightMargin = 25;
				}

				layoutContainer.addView(layout);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout
						.getLayoutParams();
				params.width = LayoutParams.MATCH_PARENT;
				// Tile rows are three standard row heights tall.
				params.height = layoutContainer.getResources()
						.getDimensionPixelSize(R.dimen.row_height) * 3;
				params.topMargin = 10;
				params.bottomMargin = 10;
			}
		}
	}
}
