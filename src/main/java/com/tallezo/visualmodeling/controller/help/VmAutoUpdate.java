package com.tallezo.visualmodeling.controller.help;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation of the command to launch the Auto Update process if it is avaialble.
 * 
 */
public class VmAutoUpdate extends WmiCommand {

    /**
     * Command name
     */
    private static final String COMMAND_NAME = "Help.AutoUpdate"; //$NON-NLS-1$

    private static final long serialVersionUID = -4253548536266380186L;

    /**
     * Cached singleton object that is the delegate we invoke methods on to enable auto-update.
     */
    private static Object delegate;


    /**
     * Method in the delegate class we invoke to enable auto-update; this method takes no parameters.
     */
    private static Method checkUpdatesMethod;


    /**
     * The "factory" class that creates the instance we interact with; loaded via reflection.
     */
    private static final String DELEGATE_CLASS =
            "com.tallezo.visualmodeling.controller.help.VmAutoUpdateDelegate"; //$NON-NLS-1$

    /**
     * The name of the method in the delegate we need to call in order to check for updates
     */
    private static final String CHECK_FOR_UPDATE_METHOD = "checkForUpdates"; //$NON-NLS-1$

    /**
     * The name of the delegate method that reports whether auto-update is enabled; it is checked once during class
     * initialization and called by reflection.
     */
    public static final String DELEGATE_ENABLED_METHOD = "isUpdateEnabled"; //$NON-NLS-1$


    /**
     * Static initializer method; see if auto-update is included in the build.
     */
    static {
        // Every failure leaves delegate null, which disables the command; the class may be absent
        // from the build.
        try {
            Class<?> updateClass = Class.forName( DELEGATE_CLASS );
            if ( updateClass != null ) {
                checkUpdatesMethod = updateClass.getMethod( CHECK_FOR_UPDATE_METHOD, (Class[]) null );
                Constructor<?> constructor = updateClass.getConstructor( (Class[]) null );
                if ( constructor != null ) {
                    // A no-argument public constructor is required.
                    delegate = constructor.newInstance( (Object[]) null );
                }
                if ( delegate != null ) {
                    boolean enabled = false;
                    Method method = updateClass.getMethod( DELEGATE_ENABLED_METHOD, (Class[]) null );
                    if ( method != null ) {
                        Object result = method.invoke( delegate, (Object[]) null );
                        if ( result instanceof Boolean ) {
                            enabled = ( (Boolean) result ).booleanValue();
                        }
                    }
                    // A delegate that reports disabled, or returns a non-Boolean, is dropped so
                    // isEnabled returns false.
                    if ( !enabled ) {
                        delegate = null;
                    }
                }
            }
        }
        catch ( ClassNotFoundException e ) {
        }
        catch ( SecurityException e ) {
        }
        catch ( NoSuchMethodException e ) {
        }
        catch ( IllegalArgumentException e ) {
        }
        catch ( InstantiationException e ) {
        }
        catch ( IllegalAccessException e ) {
        }
        catch ( InvocationTargetException e ) {
        }
    }


    /**
     * Default constructor 
     */
    public VmAutoUpdate() {
        super( COMMAND_NAME );
    }


    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#doCommand(java.awt.event.ActionEvent)
     */
    public void doCommand( ActionEvent e )
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // checkUpdatesMethod may be set even when delegate is null, so both are checked.
        if ( ( delegate != null ) && ( checkUpdatesMethod != null ) ) {
            try {
                // Any failure during the update check is silently ignored.
                checkUpdatesMethod.invoke( delegate, (Object[]) null );
            }
            catch ( IllegalArgumentException e1 ) {
            }
            catch ( IllegalAccessException e1 ) {
            }
            catch ( InvocationTargetException e1 ) {
            }
        }
    }


    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#getResourcePath()
     */
    protected String getResourcePath() {
        return VmHelpCommand.RESOURCES;
    }


    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#isEnabled(com.tallezo.mathdoc.view.WmiView)
     */
    public boolean isEnabled( WmiView view ) {
        // See static initializer for more details. Basically, we have a singleton in the "delegate" field
        // when and only when the auto-update product is present in the build and enabled for the user. 
        return delegate != null;
    }

}
