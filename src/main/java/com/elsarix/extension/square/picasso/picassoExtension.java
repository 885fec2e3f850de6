/*
 * Extension entry point: createContext ignores the requested type, builds a new picassoContext and
 * keeps it in the static context field, which dispose clears; initialize does nothing.
 */
package com.elsarix.extension.square.picasso;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class picassoExtension
  implements FREExtension
{
	public static String ID = "com.elsarix.picasso";
	public static FREContext	context;
	
  @Override
  public FREContext createContext( String contextType )
  {
  	// Each call replaces whatever context was stored before.
  	context = new picassoContext( );
    	
    return context;
  }
    
  @Override
  public void dispose( )
  {
    context = null;
  }
    

  @Override
  public void initialize( )
  {
  }
    
}
