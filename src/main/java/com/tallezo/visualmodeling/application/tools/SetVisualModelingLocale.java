/*
 * Registers six supported locales with RuntimeLocale. It then picks the display and encoding
 * locale from a -locale argument, or else from the JVM default, and leaves the results in public
 * static fields.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.util.RuntimeLocale;

import java.util.Locale;
import java.util.Vector;

public class SetVisualModelingLocale {
	
	public static String lanArg=null;
	public static String language=null;
	public static String country=null;
	public static String variant=null;
	public static Locale locale=null;
	public static Vector<Locale> locales=new Vector<Locale>();
	
	public static void setVmLocale(String[] args)
	{
		locales.addElement(new Locale("en"));
		locales.addElement(new Locale("ja"));
		locales.addElement(new Locale("fr"));
		locales.addElement(new Locale("zh", "CN"));
		locales.addElement(new Locale("ko"));
		locales.addElement(new Locale("es"));
	    RuntimeLocale.addLocalizations(locales);
		// If -locale appears more than once, the last value wins; a trailing -locale with no value
		// is ignored.
		for(int i=0;i<args.length;i++)
	   {
			if(args[i].equals("-locale") && i+1<args.length)
			{
				lanArg=args[i+1];
			}
		}
		
	
	 if(lanArg!=null)
	  {
		
		// The parts map to language, country and variant, so "zh_CN" gives Locale("zh", "CN"); any
		// parts beyond the third are ignored.
		String []argSplit=lanArg.split("_");
		language=argSplit[0];
		locale=new Locale(language);
		if(argSplit.length>1)
		{
			country=argSplit[1];
			locale=new Locale(language,country);
		}
		if(argSplit.length>2)
		{
			variant=argSplit[2];
			locale=new Locale(language,country,variant);
			
		  }
	   }
	
	else if(lanArg==null)
		{
			
		 locale=Locale.getDefault();
		 // Only the default is checked for support; an explicit -locale value is used as given.
		 if(!RuntimeLocale.isSupported(locale))
		 {
			 locale=Locale.ENGLISH;
		 }
		}
		
		RuntimeLocale.setDisplayLocale(locale);
		RuntimeLocale.setEncodingLocale(locale);
	}
	
	

}
