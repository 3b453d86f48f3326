/*
 * Opens external web pages from help menu commands. Each nested subclass only passes its own fixed
 * resource key to the protected constructor. doCommand builds a lookup key from that key and reads
 * the URL from the command's resources. It then hands the URL to a new worksheet URL browser. If
 * launching throws NullPointerException, a message dialog asks the user to set up a browser.
 */
package com.tallezo.visualmodeling.controller.help;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.util.WmiUrlBrowser;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.worksheet.util.WmiWorksheetUrlBrowser;

import java.awt.event.ActionEvent;

public class VmHelpWeb extends VmHelpCommand {

	private static final long serialVersionUID = -1857015407902531730L;
	/**
	 * Holds the same key given to the superclass; doCommand appends ".Target" to it. For example,
	 * "Help.Web.Forums" becomes "Help.Web.Forums.Target".
	 */
	private String _name;
	
	/**
	 * Protected, so instances come only from subclasses that supply their own key.
	 */
	protected VmHelpWeb(String key)
    {
        super(key);
        _name = key;
    }

	/**
	 * Enabled for every view, whether or not a document is open.
	 */
	public boolean isEnabled(WmiView view) {
		return true;
	}

	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// A fresh browser object is created on every invocation; none is kept between calls.
		WmiUrlBrowser browser = new WmiWorksheetUrlBrowser();
		
		// The URL is configured per command, so adding a page needs only a subclass and a matching
		// ".Target" resource.
		String url = this.getResource(_name+".Target");

		// Only NullPointerException is handled here; any other exception from launching propagates
		// to the caller.
		try {
			browser.launchBrowser(url);
		}		
		catch(NullPointerException exception)
		{
			// The dialog uses this command's resource path, so the "SetBrowser" message key
			// resolves from the same resources as the command.
			VmMessageDialog m = new VmMessageDialog(getResourcePath());
			m.setMessage("SetBrowser");
			m.setMessageType(102);
			m.setVisible(true);
		}

	}

	/*
	 * Commands of all the Web-* command...
	 */
	
	static public class Welcome extends VmHelpWeb {
		
		private static final long serialVersionUID = -5597702886771442869L;

			
		/**
		 * Looks up its URL under "Help.Web.Welcome.Target".
		 */
		public Welcome()
        {
            super("Help.Web.Welcome");
        }
	}
	
	static public class Podcast extends VmHelpWeb {
		
		private static final long serialVersionUID = -1078137216628934298L;

	
		public Podcast()
        {
            super("Help.Web.Podcast");
        }
	}
	
	static public class Training extends VmHelpWeb {
		
		private static final long serialVersionUID = -1078137216628934298L;

	
		public Training()
        {
            super("Help.Web.Training");
        }
	}
	
	static public class Forums extends VmHelpWeb {
		
		private static final long serialVersionUID = 597440037856226435L;
		
		public Forums()
        {
            super("Help.Web.Forums");
        }
	}
	
	static public class Reporter extends VmHelpWeb {
		
		private static final long serialVersionUID = -8430081546118228229L;
		
		public Reporter()
        {
            super("Help.Web.Reporter");
        }
	}
	
	static public class Membership extends VmHelpWeb {
		
		private static final long serialVersionUID = -611914253950708465L;
		
		public Membership()
        {
            super("Help.Web.Membership");
        }
	}
	
	static public class Support extends VmHelpWeb {
		
		private static final long serialVersionUID = -6339525185074427203L;
		
		public Support()
        {
            super("Help.Web.Support");
        }
	}
	
	static public class ApplicationCenter extends VmHelpWeb {
		
		private static final long serialVersionUID = -8757183759675599633L;
		
		public ApplicationCenter()
        {
            super("Help.Web.ApplicationCenter");
        }
	}
	
	static public class NewProducts extends VmHelpWeb {
		
		private static final long serialVersionUID = 2871990344313884811L;
		
		public NewProducts()
        {
            super("Help.Web.NewProducts");
        }
	}
	
	static public class DemoPage extends VmHelpWeb {

		private static final long serialVersionUID = 1069271037680453792L;
		
		public DemoPage() {
			// Like the others, this only fixes the key; the URL comes from
			// "Help.Web.DemoPage.Target".
			super("Help.Web.DemoPage");
		}
	}
	
	static public class WebStud extends VmHelpWeb {

		private static final long serialVersionUID = -9154569106038507992L;
		
		public WebStud() {
			super("Help.Web.WebStud");
		}
	}
	
	static public class WebStore extends VmHelpWeb {

		private static final long serialVersionUID = 8599392400856022444L;
		
		public WebStore() {
			// The last of the web commands; it resolves "Help.Web.WebStore.Target".
			super("Help.Web.WebStore");
		}
	}
	
}
