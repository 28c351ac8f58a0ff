/*
 * Expects exactly one child in its layout XML. onFinishInflate takes that child as the content and
 * adds a hidden header above it and a hidden footer below it. onInterceptTouchEvent decides from
 * the drag direction, the content's scroll position and the listeners present whether a pull
 * starts. onTouchEvent then shows and labels the header or footer, and on release past the
 * threshold calls headerRefreshing or footerRefreshing. mRefreshing blocks new pulls until the
 * owner calls the matching Complete method.
 */
package com.cj.app.cg.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cj.app.cg.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps one list or scroll view: pulling down past the header refreshes, pulling up at the end
 * loads more (while ifFooterLoading is true).
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * The field is static, so it applies to every instance; setting it to false stops pulls at the
	 * end from loading more.
	 */
	public static boolean ifFooterLoading = true;

	private View mHeaderView, mFooterView, mContent;
	private ImageView mHeaderImage, mFooterImage;
	private ProgressBar mHeaderProgress, mFooterProgress;
	private TextView mHeaderText, mFooterText, mHeaderUpdated;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	/**
	 * True from the start of a refresh until onHeaderRefreshComplete or onFooterRefreshComplete
	 * runs.
	 */
	private boolean mRefreshing;
	private int mPull; // 1 while pulling the header, -1 while pulling the footer
	/**
	 * Raw screen Y at ACTION_DOWN; every distance in the gesture is measured from it.
	 */
	private float mStartY;
	private final int mTouchSlop;
	private final int mThreshold;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp in pixels, for example 120 at density 2.0.
		mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Read before the header is added, while index 0 still holds the content.
		mContent = getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderImage = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdated = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mHeaderView.setVisibility(GONE);
		// The header goes in at index 0, above the content; the footer is appended after it.
		addView(mHeaderView, 0);
		mFooterView = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterImage = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterView.setVisibility(GONE);
		addView(mFooterView);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mStartY = e.getRawY();
			// Each new gesture starts with no pull, so a pull from the previous gesture cannot
			// carry over.
			mPull = 0;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing && mContent != null) {
			float dy = e.getRawY() - mStartY;
			// The move must first pass the touch slop. canScrollVertically(-1) being false means
			// the content is at its top, and a header pull also needs a header listener. A footer
			// pull needs the content at its end, ifFooterLoading and a footer listener.
			if (dy > mTouchSlop && !mContent.canScrollVertically(-1) && mOnHeaderRefreshListener != null) {
				mPull = 1;
			} else if (dy < -mTouchSlop && !mContent.canScrollVertically(1) && ifFooterLoading
					&& mOnFooterRefreshListener != null) {
				mPull = -1;
			}
		}
		// Once mPull is set, the rest of the gesture goes to onTouchEvent instead of the content.
		return mPull != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (mPull == 0) {
			return super.onTouchEvent(e);
		}
		// Multiplying by mPull makes the distance positive in the pull's direction; a footer pull
		// 100 px above the start gives -100 * -1 = 100.
		float distance = (e.getRawY() - mStartY) * mPull;
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Past the threshold the label switches to the release text; the header and footer do
			// not move with the finger.
			boolean release = distance > mThreshold;
			if (mPull == 1) {
				mHeaderView.setVisibility(VISIBLE);
				mHeaderText.setText(release ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			} else {
				mFooterView.setVisibility(VISIBLE);
				mFooterText.setText(release ? R.string.pull_to_refresh_footer_release_label : R.string.pull_to_refresh_footer_pull_label);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// mPull is reset before the refresh starts, so the next gesture begins clean.
			int pull = mPull;
			mPull = 0;
			// A CANCEL never starts a refresh, even past the threshold.
			if (distance > mThreshold && e.getAction() == MotionEvent.ACTION_UP) {
				if (pull == 1) {
					headerRefreshing();
				} else {
					footerRefreshing();
				}
			} else {
				// Hides whichever view the pull showed without triggering a refresh.
				mHeaderView.setVisibility(GONE);
				mFooterView.setVisibility(GONE);
			}
			return true;
		default:
			return true;
		}
	}

	/** Shows the header as refreshing and asks the listener for the first page. */
	public void headerRefreshing() {
		mRefreshing = true;
		mHeaderView.setVisibility(VISIBLE);
		mHeaderImage.setVisibility(GONE);
		mHeaderProgress.setVisibility(VISIBLE);
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		// This method is public, so an owner can start a refresh from code; the null check covers
		// a call made before a listener is set.
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mRefreshing = true;
		mFooterView.setVisibility(VISIBLE);
		mFooterImage.setVisibility(GONE);
		mFooterProgress.setVisibility(VISIBLE);
		mFooterText.setText(R.string.pull_to_refresh_footer_refreshing_label);
		// No null check is needed here, because a footer pull starts only when a footer listener
		// is set.
		mOnFooterRefreshListener.onFooterRefresh(this);
	}

	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		mHeaderView.setVisibility(GONE);
		mHeaderImage.setVisibility(VISIBLE);
		mHeaderProgress.setVisibility(GONE);
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		// The updated label records when the header refresh finished, in the form MM-dd HH:mm.
		mHeaderUpdated.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		mFooterView.setVisibility(GONE);
		mFooterImage.setVisibility(VISIBLE);
		mFooterProgress.setVisibility(GONE);
		mFooterText.setText(R.string.pull_to_refresh_footer_pull_label);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}
}
