// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: the interface that
// the generated binding classes in com.garmevan.browser.databinding implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
