/*
 * Host part, not the app: a Robolectric runner for the tests and the start command. It keeps
 * org.apache.http out of Robolectric's class loader, so the real httpclient 4.5.14 is used rather
 * than android-all's old copy of that package.
 */
package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Built from Robolectric's default config, so only the org.apache.http. prefix loads
        // differently.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
