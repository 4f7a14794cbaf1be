/*
 * Tracks a position in a user's remote folder tree as a list of path segments and turns it into
 * server URLs under INITIAL_SERVER_PATH plus the username. goForward appends segments, goBackward
 * drops the last one, goHome clears them, and search replaces them with a single query segment
 * whose offset comes from searchStart. getFullPath joins base, username and segments, each
 * followed by a slash, and stops right after the query when the path is a search.
 */
package com.elnebex.android.client.communicate;

import android.net.Uri;

import com.elnebex.android.client.R;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JottaPath {

	private static String SLASH = "/";
	public static String SEARCH_PREFIX = "?search";
	/**
	 * Segments below the user's base URL, from the top down; a search holds one segment starting
	 * with "?search".
	 */
	private ArrayList<String> pathList = new ArrayList<String>();
	private String username;
	/**
	 * Sent as &first= in the query built by search, so a change only affects later search calls.
	 */
	private int searchStart;
	public static final int MAX_SEARCH_ITEMS = 50;
	
	public JottaPath(String username){
		this.username = username;
		searchStart = 0;
	}
	
	public JottaPath(String username, String searchPath){
		this.username = username;
		searchStart = 0;
		addPath(searchPath);  
	}
	
	public void goHome(){
		pathList.clear();
	}
	
	/**
	 * Splits on "/" and appends the pieces: "/Photos/Trip" gives Photos and Trip once the leading
	 * empty piece is dropped, "a/b/" gives a and b since split drops trailing empties, and "a//b"
	 * keeps an empty middle segment. "/" splits to nothing, so "/" itself is added as one segment,
	 * while "" adds nothing.
	 */
	private void addPath(String pathName)
	{
		String paths[] = pathName.split(SLASH);
		if(paths.length > 0)
		{
			List<String> tempList = Arrays.asList(paths);
			if(tempList.get(0).trim().length() == 0)
			{
				tempList = tempList.subList(1, tempList.size());
			}
	    	pathList.addAll(tempList);
		}
		else
		{
			pathList.add(pathName);
		}
	}
	
    public JottaPath goForward(String pathName)
    {
    	addPath(pathName);
       return this;
    }
    
    /**
     * Replaces the path with one query segment: for "cat", sort "name" and searchStart 0 it is
     * "?search=cat&max=50&first=0&sort=name&asc=true". Uri.encode turns any "/" in the term into
     * %2F, so addPath keeps the term in one piece.
     */
    public JottaPath search(String search, String sortOrder) 
    {
    	pathList.clear();
    	StringBuffer searchString = new StringBuffer("?search=" + Uri.encode(search));
    	searchString.append("&max=" + MAX_SEARCH_ITEMS);
    	searchString.append("&first=" + searchStart);
    	searchString.append("&sort=" + sortOrder);
    	if(sortOrder.equals("name")){
    		searchString.append("&asc=true");
    	}
        addPath(searchString.toString());
        return this;
     }
    
    /**
     * From the archive folder, going back clears the whole path instead of one level; on an empty
     * path nothing changes.
     */
    public JottaPath goBackward()
    {
        if(pathList.size() > 0)
        {
        	if(currentIsArchive()){
        		goHome();
        	}else{
        		pathList.remove(pathList.size() -1);
        	}   
        }
        return this;
    }
        
    public int getCurrentPathLevels(){
    	return pathList.size();
    }
    
    public String getCurrentFolderName(){
        // A search path takes precedence; an empty path shows the home menu string.
        return isSearchPath() ? "Search Results" : pathList.size()> 0 ? pathList.get(pathList.size()-1) : StringUtil.getString(R.string.home_menu);
    }
    
    public boolean isSearchPath(){
        return pathList.size() > 0 && pathList.get(0).startsWith(SEARCH_PREFIX);
    }

    public String getBaseUrl()
    {
    	return Configuration.INITIAL_SERVER_PATH + username;
    }
    
    public boolean currentIsArchive(){
		// Compared with the unencoded full path ignoring case, so ".../jfs/u/jotta/archive/" also
		// matches.
		String apath = Configuration.INITIAL_SERVER_PATH + username + Configuration.JOTTA_ARCHIVE_PATH + "/";
		String cpath = this.getFullPathUnencoded();
		return cpath.equalsIgnoreCase(apath);
	}

    public String getFullPathUnencoded(){
    	return getFullPath(false);
    }
    
    public String getFullPathEncoded(){
    	return getFullPath(true);
    }
    
    private String getFullPath(boolean encoded)
    {
    	//Start with username base
    	StringBuilder sb = new StringBuilder(Configuration.INITIAL_SERVER_PATH);
    	sb.append(username).append("/");
    	
    	//Add path levels
        for(String folderName : pathList) 
        {
        	if(isSearchPath())
        	{
        		sb.append(folderName);
        		return sb.toString();
        	}
        	if(encoded){
        		sb.append(Utility.urlEncode(folderName));
        	}
        	else{
        		sb.append(folderName);
        	};  
        	sb.append(SLASH);
        }
    	
        return sb.toString();
    }
    
    /**
     * Same join as getFullPath, but segments follow INITIAL_SERVER_PATH directly, with no username
     * level.
     */
    public String getFullPath2(boolean encoded)
    {
    	//Start with the server path, without username
    	StringBuilder sb = new StringBuilder(Configuration.INITIAL_SERVER_PATH);
    	
    	//Add path levels
        for(String folderName : pathList) 
        {
        	if(isSearchPath())
        	{
        		sb.append(folderName);
        		return sb.toString();
        	}
        	if(encoded){
        		sb.append(Utility.urlEncode(folderName));
        	}
        	else{
        		sb.append(folderName);
        	};  
        	sb.append(SLASH);
        }
    	
        return sb.toString();
    }
	

	/**
	 * Adds to the offset; adding MAX_SEARCH_ITEMS to 0 gives 50 for the next page of results.
	 */
	public void addSearchStart(int searchStart){
		this.searchStart += searchStart;
	}
	public void setSearchStart(int searchStart){
		this.searchStart = searchStart;
	}
	public int getSearchStart(){
		return this.searchStart;
	}
    
    @Override
	public String toString() {
		return  getFullPath(false);
	}
}
