/*
 * Shows the fixed fr_contact layout and nothing else; the fragment keeps no state and takes no
 * arguments.
 */
package nl.calteria.Declaree.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.calteria.Declaree.R;

public class ContactFragment extends Fragment {
	public static Fragment newInstance() {
		return new ContactFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// False, because the fragment manager adds the view to container itself.
		return inflater.inflate(R.layout.fr_contact, container, false);
	}
}
