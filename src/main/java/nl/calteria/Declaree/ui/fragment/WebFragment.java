/*
 * Loads a url, kept in the fragment's arguments, into the WebView of fr_webview each time the view
 * is created.
 */
package nl.calteria.Declaree.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import nl.calteria.Declaree.R;

/**
 * Shows the page at the url it is given.
 */
public class WebFragment extends Fragment {
	private static final String ARG_URL = "url";

	/**
	 * The url is kept in arguments, not a field, so a fragment the system recreates loads the same
	 * page.
	 */
	public static Fragment newInstance(String url) {
		WebFragment fr = new WebFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		fr.setArguments(args);
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here; the fragment manager adds it.
		View view = inflater.inflate(R.layout.fr_webview, container, false);
		((WebView) view.findViewById(R.id.webView)).loadUrl(getArguments().getString(ARG_URL));
		return view;
	}
}
