// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: only the member
// that the app's binding classes use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class that holds the views of one layout, reached from its root. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
