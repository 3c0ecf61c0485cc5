package com.belvovio.ddna;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin (META-INF/services): the JVM lets only one class loader load a native library,
 * and each Robolectric sandbox (one per SDK, graphics mode, ...) has its own class loader. Constants,
 * which loads "nativelib", is left to the test class loader, so that all sandboxes share it.
 */
public class SharedConstantsConfigurer extends AndroidConfigurer {

    public SharedConstantsConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        for (Class<?> type : new Class<?>[] {Constants.class, Constants.Type.class, Constants.Command.class, Constants.MS_OFFICE_EXTENSIONS.class})
            builder.doNotAcquireClass(type.getName());
    }
}
