/*
 * Lazily created singleton that finds this bundle through the Eclipse platform and gives access to
 * the registered IMyVelrator OSGi service, the bundle log and bundle icons. getBundle fills the
 * static bundle and bundle context on first use, and the private constructor calls it, so
 * getDefault must run before getMyVelrator, which reads the context directly.
 */
package com.velrator.myrenesas.internal;

import com.velrator.myrenesas.IMyVelrator;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class MyVelratorPlugin
{
  private static MyVelratorPlugin fInstance;
  public static final String PLUGIN_ID = "com.velrator.myrenesas"; //$NON-NLS-1$
  private static Bundle fBundle;
  private static BundleContext fBundleContext;

  // True when the system property "velrator.logging.disableReporting" is "true"
  public static final boolean SUPPRESS_REPORTING = Boolean.TRUE.toString().equals(System.getProperty("velrator.logging.disableReporting"));

  private MyVelratorPlugin()
  {
    getBundle();
  }

  public static MyVelratorPlugin getDefault()
  {
    if (fInstance == null)
    {
      fInstance = new MyVelratorPlugin();
    }
    return fInstance;
  }

  public static @Nullable
  Bundle getBundle()
  {
    if (fBundle == null)
    {
      fBundle = Platform.getBundle(PLUGIN_ID);
      fBundleContext = fBundle.getBundleContext();
    }
    return fBundle;
  }

  public IMyVelrator getMyVelrator()
  {
    // Returns null when no IMyVelrator service is registered.
    ServiceReference<IMyVelrator> myVelratorService = fBundleContext.getServiceReference(IMyVelrator.class);
    if (myVelratorService != null)
    {
      return fBundleContext.getService(myVelratorService);
    }
    return null;
  }

  private static @Nullable ILog getLog()
  {
    @Nullable
    Bundle bdl = getBundle();
    if (bdl != null)
    {
      return Platform.getLog(bdl);
    }
    return null;
  }

  /**
   * Logs at ERROR level under the plugin ID, and does nothing when no log is available.
   */
  public static void logException(String strErrorMessage, Exception ex)
  {
    ILog log = getLog();

    if (log != null)
    {
      log.log(new Status(IStatus.ERROR, PLUGIN_ID, strErrorMessage, ex));
    }
  }

  /**
   * Paths are relative to the bundle's icons folder: "x.png" resolves to icons/x.png.
   */
  public static ImageDescriptor getImageDescriptor(String strPath)
  {
    return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + strPath); //$NON-NLS-1$
  }
}
