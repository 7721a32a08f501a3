package app.feed;

import androidx.fragment.app.Fragment;

// A host of several lists; the list fragment only checks for it with instanceof.
public class TabHostFragment extends Fragment {
}
