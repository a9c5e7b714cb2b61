/** The application is created on first use, after Host.clear() has cleared the state a previous run left. */
@LazyApplication(LazyApplication.LazyLoad.ON)
package host;

import org.robolectric.annotation.experimental.LazyApplication;
