package app.feed;

import androidx.fragment.app.Fragment;

// A plain host; the list fragment only checks for it with instanceof.
public class ContainerFragment extends Fragment {
}
