/*
 * Runs configured LDAP searches through JNDI and hands each match to a visitor supplied by the
 * caller. Base DNs, filter templates and filter arguments come from the Options settings, each
 * template is filled with MessageFormat, and the returned attributes come from the user.attribute
 * and group.attribute property families. Each public entry point that takes no DirContext opens
 * one with dirContext() and closes it in a finally block, while the overload that takes a context
 * does the work. The auto-create path first finds groups, then finds their members either with a
 * memberOf filter on the group DN or, for IBM directories, by reading the group's ibm-allmembers
 * values and looking up each member.
 */
package net.lanmeno.ldapsync.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.lanmeno.admin.SfAdmin;
import net.lanmeno.util.Options;

public class LightweightDirectory {

    /**
     * Callback for each search result; a NamingException it throws leaves the search loop, so the
     * remaining results are not visited.
     */
    public interface Visitor<T> {
        public void visit(T result) throws NamingException;
    }
    
    /**
     * Like Visitor but also receives the name of the group through which the result was found; the
     * IBM path catches what it throws for each group, while the other paths let it propagate.
     */
    public interface VisitorCreation<T, S> {
    	public void visit(T result, S groupName) throws NamingException;
    }

    /**
     * Every setting is read from here; it is also passed where Properties is expected, so
     * attributes() and attributeAliases() scan its keys directly.
     */
    final Options options;
    
    protected Logger logger;
    
    public LightweightDirectory(Options options){
        this.options = options;
        // Named after the runtime class, so subclasses log under their own name.
        logger = Logger.getLogger(getClass().getName());
    }
    /**
     * Runs one search under user.search.scope with the whole user.search.filter.args list as
     * MessageFormat arguments, so the template may use {0}, {1} and so on.
     */
    public void visitUsers(Visitor<SearchResult> visitor) throws NamingException {
        String name = options.stringOf("user.search.scope");
        String filterExpr = options.stringOf("user.search.filter.expr");
        Object[] filterArgs = options.listOf("user.search.filter.args", "");
        String [] attrs = userAttributes();
        search(name, filterExpr, filterArgs, attrs, visitor);
    }
    
    /**
     * Each entry of group.search.filter.args becomes its own search with a one-element argument
     * array, so the group template should only refer to {0}; an empty list means nothing is
     * searched. A non-null allowedGroup limits which group names reach the visitor.
     */
    public void visitAutoCreateUsers(VisitorCreation<SearchResult, String> visitor, List allowedGroup) throws NamingException {
    	String name = options.stringOf("group.search.scope");
        String filterExpr = options.stringOf("group.search.filter.expr");
        Object[] filterArgs = options.listOf("group.search.filter.args", "");
        // Group attributes plus distinguishedName; copyOf with String[].class turns the Object[]
        // from toArray into the String[] that setReturningAttributes needs.
        ArrayList tmp_attrs = new ArrayList<String>(Arrays.asList(groupAttributes()));
        tmp_attrs.add("distinguishedName");
        String [] attrs = Arrays.copyOf(tmp_attrs.toArray(), tmp_attrs.toArray().length, String[].class);
        String memberOfStr = options.stringOf("user.attribute.memberOf");
        for(int i=0;i<filterArgs.length;i++){
        	String filterArgsStr = (String)filterArgs[i];
        	String[] newFilterArgs = new String[1];
        	newFilterArgs[0] = filterArgsStr;
        	logger.fine("visitAutoCreateUsers:name:"+name+", filterExpr:"+filterExpr+", filterArgs:"+Arrays.toString(filterArgs)+", attrs:"+Arrays.toString(attrs));
        	// The IBM path is chosen when user.attribute.memberOf is unset or contains "ibm" in
        	// any case; for example "ibm-allgroups" goes to the IBM search and "memberOf" goes to
        	// the other one.
        	if(memberOfStr != null && memberOfStr.toLowerCase().indexOf("ibm") == -1){
                logger.fine("This is a non IBM LDAP");
                searchGroupForAutoUser(name, filterExpr, newFilterArgs, attrs, visitor, allowedGroup);
            }
            else {
                logger.fine("This is an IBM LDAP");
            	searchGroupForAutoUserForIBM(name, filterExpr, newFilterArgs, attrs, visitor, allowedGroup);
            }
        }     
    }
    
    
    /**
     * Visits the members of each matching group in an IBM directory.
     * The member naming attribute (typically cn) is taken from the user search filter expression, e.g.
     * user.search.filter.expr=(&(objectclass=msiPerson)(cn={0}))
     * Each group's ibm-allmembers values starting with that attribute are looked up as users,
     * and every user found is passed to the visitor together with the group name.
     */
    public void searchGroupForAutoUserForIBM(String name, String filterExpr, Object[] filterArgs, String[] attrs, VisitorCreation<SearchResult, String> visitor, List allowedGroup) throws NamingException {
        // Opens a new connection for each call and closes it even when the search or a visitor
        // throws.
        DirContext ctx = dirContext();
        try {
            searchGroupForAutoUserForIBM(ctx, name, filterExpr, filterArgs, attrs, visitor, allowedGroup);
        } finally {
            ctx.close();
        }
    }
    
    /**
     * Does the work of the overload above on a context the caller owns, and does not close that
     * context. For each allowed group, two further searches run on the same ctx: one for the group
     * entry's members and one for each member.
     */
    public void searchGroupForAutoUserForIBM(DirContext ctx, String name, String filterExpr, Object[] filterArgs, String[] attrs, VisitorCreation<SearchResult, String> visitor, List allowedGroup) throws NamingException {
    	SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        cons.setReturningAttributes(attrs);
        String filter = MessageFormat.format(filterExpr, filterArgs);
        logger.fine("ldap.sync search Context in IBM LDAP is: \n" + describeEnvironment(ctx));
        NamingEnumeration<SearchResult> e = ctx.search(name, filter, cons);
        String nameStr = options.stringOf("user.search.filter.expr");
        logger.fine("nameStr: "+nameStr);
        // Derives the member naming attribute: for "(uid={0})" the text before "={0}" is "(uid",
        // and what follows its last "(" is "uid". The expression must contain "={0}"; otherwise
        // indexOf gives -1 and substring throws before any group is read.
        int index = nameStr.indexOf("={0}");
        nameStr = nameStr.substring(0, index);
        index = nameStr.lastIndexOf("(");
        nameStr = nameStr.substring(index+1);
        logger.fine("Name String to be used is: "+nameStr);
        // Second-stage controls: a subtree search that returns only ibm-allmembers from the group
        // entry.
        List<String> list2 = new ArrayList<String>();
        list2.add("ibm-allmembers");
        String[] attrs2 = list2.toArray(new String[list2.size()]);
        SearchControls searchControls2 = new SearchControls();
        searchControls2.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls2.setReturningAttributes(attrs2);
        // The user attributes plus the naming attribute, so each member result also carries it,
        // for example cn, even when it is not configured as a user attribute.
        String[] attrs3 = userAttributes();
        int currentSize = attrs3.length;
        int newSize = currentSize + 1;
        String[] tempArray = new String[newSize];

        for (int i = 0; i < currentSize; i++)
          tempArray[i] = attrs3[i];

        tempArray[newSize-1] = nameStr;
        attrs3 = tempArray;
        SearchControls searchControls3 = new SearchControls();
        searchControls3.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls3.setReturningAttributes(attrs3);

        while(e.hasMore()) {
            SearchResult t = e.next();

            
            //Get group name from t and check if it is in allowedGroup list
            String groupName = getAttribute(t, options.stringOf("group.attribute.name"), "");
            logger.fine("groupName:" + groupName);            
            // A null allowedGroup lets every group through; a group without the name attribute
            // gets "" and passes only if "" is in the list.
            if(allowedGroup != null && !allowedGroup.contains(groupName)){
                logger.fine("groupName: '" + groupName + "' is not present in the allowedGroup - "+allowedGroup);
                continue;
            }
            
            String distinguishedName = t.getNameInNamespace();     
            logger.fine("distinguishedName:" + distinguishedName); 

            // Parent of the group entry: dropping the first RDN turns "cn=admins,ou=groups,o=org"
            // into "ou=groups,o=org". With no comma, indexOf gives -1 and the base becomes the
            // whole DN.
            String ldapSearchBase2 = distinguishedName.substring(distinguishedName.indexOf(",")+1);
            logger.fine("ldapSearchBase2: "+ ldapSearchBase2);

            // The group is found again by cn under its parent, whatever group.attribute.name is
            // set to, and it must be a groupOfNames.
            String filterExpr2 = "(&(cn={0})(objectclass=groupOfNames))";
            String filterArgs2 = escapeFilterValue(groupName);
            // The group name goes in as the escaped argument, so MessageFormat's quote and brace
            // rules never apply to it.
            String searchFilter2 = MessageFormat.format(filterExpr2, filterArgs2);
            logger.fine("searchFilter2: " + searchFilter2);
            
            logger.fine("Requesting the following attribute for group search: " + list2);
            NamingEnumeration<SearchResult> results = null;
            // Any failure from here on, including a visitor exception or a member value without a
            // comma, is logged and ends only this group; the outer loop continues with the next
            // group.
            try{
	      	    results = ctx.search(ldapSearchBase2, searchFilter2, searchControls2);
	            while (results.hasMore()) {
	      		  SearchResult t1 = results.next();  
	      		  logger.fine("Group Search Result: "+ t1.toString());
	      		  NamingEnumeration e1 = t1.getAttributes().getAll();
	      		  while(e1.hasMore()){
	      			  Attribute a1 = (Attribute)e1.next();
	      			  NamingEnumeration a2 = a1.getAll();
	      			  while(a2.hasMore()){
	      				  String uid = a2.next().toString();
	      				  // Only member values that begin with the naming attribute are looked up;
	      				  // for "cn", "cn=jdoe,ou=people,o=org" passes and
	      				  // "uid=jdoe,ou=people,o=org" is skipped.
	      				  if (uid.startsWith(nameStr)) {
	      					 logger.fine("uid: "+ uid);
		      				 // Splits the member DN at its first comma into the base
		      				 // "ou=people,o=org" and the RDN "cn=jdoe"; a value without a comma
		      				 // makes the RDN substring throw.
		      				 String ldapSearchBase3 = uid.substring(uid.indexOf(",")+1);
		      				 logger.fine("ldapSearchBase3: "+ ldapSearchBase3);
		      				 String uidString = uid.substring(0, uid.indexOf(","));
		      				 logger.fine("uidString: "+ uidString);
		      				 // The RDN itself becomes the filter term, giving
		      				 // "(&(cn=jdoe)(objectclass=msiperson))"; escaping leaves '=' alone,
		      				 // so the term keeps its attribute=value form while parentheses or
		      				 // asterisks in the value are escaped.
		      				 String filterExpr3 = "(&({0})(objectclass=msiperson))";
		      		         String filterArgs3 = escapeFilterValue(uidString);
		      		         String searchFilter3 = MessageFormat.format(filterExpr3, filterArgs3);
		
		      		         logger.fine("searchFilter3 : " + searchFilter3);
		      		         NamingEnumeration<SearchResult> results2 = ctx.search(ldapSearchBase3, searchFilter3, searchControls3);
		      		         while(results2.hasMore()){
		      		        	 SearchResult t2 = results2.next();
		      		        	 // Every match is visited under the same group name, so a user in
		      		        	 // several groups is visited once for each group.
		      		        	 visitor.visit(t2, groupName);
		      		         }
		      		         results2.close();
	      				  }
	      			  }
	      			  a2.close();
	      		  }     		
	      		  e1.close();
	      	   }
	           results.close();
            }
            catch(Exception exp){
            	logger.log(Level.SEVERE, "Exception while getting members from the group '" + groupName + "'. Exception is "+exp.getMessage());
            	logger.log(Level.FINE, "Exception while getting members from the group '" + groupName + "'. Exception is "+exp.getMessage(), exp);
            }    
        }
        e.close();
    }
    
    public void searchGroupForAutoUser(String name, String filterExpr, Object[] filterArgs, String[] attrs, VisitorCreation<SearchResult, String> visitor, List allowedGroup) throws NamingException {
    	DirContext ctx = dirContext();
    	try {
    	    searchGroupForAutoUser(ctx, name, filterExpr, filterArgs, attrs, visitor, allowedGroup);
    	} finally {
    	    ctx.close();
    	}
    }
    
    /**
     * Walks the groups on the caller's ctx, but each group's member search goes through the
     * searchUserForAutoUser overload that takes no context, which opens and closes its own
     * connection, so one more connection is made for each allowed group.
     */
    public void searchGroupForAutoUser(DirContext ctx, String name, String filterExpr, Object[] filterArgs, String[] attrs, VisitorCreation<SearchResult, String> visitor, List allowedGroup) throws NamingException {
		SearchControls cons = new SearchControls();
		cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
		cons.setReturningAttributes(attrs);
		String filter = MessageFormat.format(filterExpr, filterArgs);
		logger.fine("ldap.sync search Context is: \n" + describeEnvironment(ctx));
		NamingEnumeration<SearchResult> e = ctx.search(name, filter, cons);
		while(e.hasMore()) {
			SearchResult t = e.next();
            
			//Get group name from t and check if it is in allowedGroup list
            String groupName = getAttribute(t, options.stringOf("group.attribute.name"), "");
            if(allowedGroup != null && !allowedGroup.contains(groupName)){
                logger.fine("groupName: '" + groupName + "' is not present in the allowedGroup - "+allowedGroup);
                continue;
            }
                        
			String distinguishedName = t.getNameInNamespace();         
			logger.fine("searchAutoUser:" + groupName);
			logger.fine("distinguishedName: "+ distinguishedName);
			
			// The member search uses the user search base and the user attributes, not the group
			// ones.
			String name1 = options.stringOf("user.search.scope");
            String filterExpr1 = options.stringOf("user.search.filter.expr");
            Object[] filterArgs1 = options.listOf("user.search.filter.args", "");
            String [] attrs1 = userAttributes(); 
            String nameStr = options.stringOf("user.search.filter.expr");
   	        logger.fine("nameStr: "+nameStr);
   	        // Same naming-attribute derivation as the IBM path: "(&(objectClass=user)(uid={0}))"
   	        // gives "uid", which is appended to the returned attributes.
   	        int index = nameStr.indexOf("={0}");
   	        nameStr = nameStr.substring(0, index);
   	        index = nameStr.lastIndexOf("(");
   	        nameStr = nameStr.substring(index+1);
   	        logger.fine("Name String to be used is: "+nameStr);
            int currentSize = attrs1.length;
            int newSize = currentSize + 1;
            String[] tempArray = new String[newSize];

            for (int i = 0; i < currentSize; i++)
              tempArray[i] = attrs1[i];

            tempArray[newSize-1] = nameStr;
            attrs1 = tempArray;
            String memberOfStr = options.stringOf("user.attribute.memberOf");
            // Users are matched by the memberOf attribute holding the group's full DN. The
            // configured user filter expression and arguments are replaced by this filter and the
            // escaped DN.
            filterExpr1 = "(&(objectClass=user)("+memberOfStr+"={0}))";
            // For the group DN "cn=Sales,ou=Groups,dc=org" and a memberOf setting of "memberOf",
            // the filter becomes "(&(objectClass=user)(memberOf=cn=Sales,ou=Groups,dc=org))"; a
            // '(' in the DN would be sent as \28.
            filterArgs1 = new Object[] {escapeFilterValue(distinguishedName)};
            logger.fine("searchUserForAutoUser:name:"+name1+", filterExpr:"+filterExpr1+", filterArgs:"+Arrays.toString(filterArgs1)+", attrs:"+Arrays.toString(attrs1));
            searchUserForAutoUser(name1, filterExpr1, filterArgs1, attrs1, visitor, groupName);
		}
		e.close();
    }
    
    public void searchUserForAutoUser(String name, String filterExpr, Object[] filterArgs, String[] attrs, VisitorCreation<SearchResult, String> visitor, String groupName) throws NamingException {
    	DirContext ctx = dirContext();
    	try {
    	    searchUserForAutoUser(ctx, name, filterExpr, filterArgs, attrs, visitor, groupName);
    	} finally {
    	    ctx.close();
    	}
    }
    
    /**
     * Subtree search on the caller's ctx; every result goes to the visitor tagged with groupName,
     * and a visitor exception stops the enumeration and propagates.
     */
    public void searchUserForAutoUser(DirContext ctx, String name, String filterExpr, Object[] filterArgs, String[] attrs, VisitorCreation<SearchResult, String> visitor, String groupName) throws NamingException{
		SearchControls cons = new SearchControls();
		cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
		cons.setReturningAttributes(attrs);
		String filter = MessageFormat.format(filterExpr, filterArgs);
		NamingEnumeration<SearchResult> e = ctx.search(name, filter, cons);
		while (e.hasMore()) {
		    visitor.visit(e.next(), groupName);
		}
		e.close();
    }
    
    /**
     * Like visitAutoCreateUsers without the group filtering: one search for each group filter
     * argument, each with only that argument as {0}.
     */
    public void visitGroups(Visitor<SearchResult> visitor) throws NamingException {
    	String name = options.stringOf("group.search.scope");
		String filterExpr = options.stringOf("group.search.filter.expr");
		Object[] filterArgs = options.listOf("group.search.filter.args", "");
		ArrayList tmp_attrs = new ArrayList<String>(Arrays.asList(groupAttributes()));
		tmp_attrs.add("distinguishedName");
		String [] attrs = Arrays.copyOf(tmp_attrs.toArray(), tmp_attrs.toArray().length, String[].class);
		for(int i=0;i<filterArgs.length;i++){
			String filterArgsStr = (String)filterArgs[i];
			String[] newFilterArgs = new String[1];
			newFilterArgs[0] = filterArgsStr;
			logger.fine("visitGroups:name:"+name+", filterExpr:"+filterExpr+", filterArgs:"+Arrays.toString(filterArgs)+", attrs:"+Arrays.toString(attrs));
			search(name, filterExpr, newFilterArgs, attrs, visitor);
		}     
    }

    public void search(String name, String filterExpr, Object[] filterArgs, String [] attrs, Visitor<SearchResult> visitor) throws NamingException {
        DirContext ctx = dirContext();
        try {
            search(ctx, name, filterExpr, filterArgs, attrs, visitor);
        } finally {
            ctx.close();
        }
    }

    /**
     * Fills the template with MessageFormat, so quotes and braces in filterExpr follow
     * MessageFormat rules while the arguments are inserted as given. No scope is set, so the
     * default SearchControls scope applies, which is one level below name, unlike the subtree
     * searches of the auto-create path.
     */
    public void search(DirContext ctx, String name, String filterExpr, Object[] filterArgs, String [] attrs, Visitor<SearchResult> visitor) throws NamingException {
        SearchControls cons = new SearchControls();
        cons.setReturningAttributes(attrs);
        String filter = MessageFormat.format(filterExpr, filterArgs);
        logger.fine("ldap.sync search Context is: \n" + describeEnvironment(ctx));
        NamingEnumeration<SearchResult> e = ctx.search(name, filter, cons);
        while (e.hasMore()) {
            visitor.visit(e.next());
        }
        e.close();
    }

    // Describes the context environment, leaving out the credentials
    private static String describeEnvironment(DirContext ctx) throws NamingException {
        // Works on a copy, so removing the password leaves the context's own environment
        // untouched.
        Hashtable<Object, Object> env = new Hashtable<Object, Object>(ctx.getEnvironment());
        env.remove(Context.SECURITY_CREDENTIALS);
        return Arrays.toString(env.entrySet().toArray());
    }

    public Attributes getUserAttributes(String username) throws NamingException {
        DirContext ctx = dirContext();
        Attributes result;
        try {
            result = getUserAttributes(ctx, username);
        } finally {
            ctx.close();
        }
        return result;
    }

    /**
     * Finds one user by username: the first element of user.search.filter.args is replaced by the
     * escaped username, so that list needs at least one entry, and later entries fill {1} onward
     * unchanged.
     */
    public Attributes getUserAttributes(DirContext ctx, String username) throws NamingException{
     
        String name = options.stringOf("user.search.scope");
        String filterExpr = options.stringOf("user.search.filter.expr");
        Object[] filterArgs = options.listOf("user.search.filter.args", "");
        filterArgs[0] = escapeFilterValue(username);
        String[] attrs = userAttributes();
        
        SearchControls cons = new SearchControls();
        cons.setReturningAttributes(attrs);
        
        // searchScope selects the scope by name; any other value, or none, leaves the default
        // one-level scope.
        if ("SUBTREE_SCOPE".equals(options.stringOf("searchScope"))) {
            cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }
        else if ("OBJECT_SCOPE".equals(options.stringOf("searchScope"))) {
            cons.setSearchScope(SearchControls.OBJECT_SCOPE);
        }
        else if ("ONELEVEL_SCOPE".equals(options.stringOf("searchScope"))){
            cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }

        String filter = MessageFormat.format(filterExpr, filterArgs);
        logger.fine("ldap.sync getUserAttribute searching " + name + " for " + username);

        logger.fine("ldap.sync getUserAttribute searching, filter is  " + filterExpr);
        logger.fine("ldap.sync getUserAttribute searching, filter arg is  " + filterArgs.toString());
        logger.fine("ldap.sync getUserAttribute searching, SearchControls.SEARCH_SCOPE is: " + cons.getSearchScope());
        
        logger.fine("ldap.sync getUserAttribute searching, SearchControls.DEREF_LINK_FLAG is: " + cons.getDerefLinkFlag());
        logger.fine("ldap.sync getUserAttribute searching, SearchControls.RETURNING_OBJECT_FLAG is: " + cons.getReturningObjFlag());

        NamingEnumeration<SearchResult> e = null;
        // A failing search is logged with the provider URL and returns null, the same result as no
        // match, so callers cannot tell the two apart.
        try {
            e = ctx.search(name, filter, cons);
        }catch(NamingException e1){
            logger.log(Level.SEVERE, "error search server at: "+ ctx.getEnvironment().get(Context.PROVIDER_URL) + ". Message: "+ e1.getMessage());
            logger.log(Level.FINE, "error search server at: "+ ctx.getEnvironment().get(Context.PROVIDER_URL), e1);
            return null;
        }
        
        // Only the first match is used; any further matches are ignored.
        Attributes result = e.hasMore() ? e.next().getAttributes() : null;
        
        if(result==null){
            logger.fine("ldap.sync result is null");        
        }
        
        e.close();

        return result;
    }

    // Escapes the LDAP filter special characters (RFC 4515) in a value
    static String escapeFilterValue(String value){
        // For example "a*(b)" becomes "a\2a\28b\29". All other characters, including '=' and ',',
        // are kept, and null is returned as null, which MessageFormat then prints as "null".
        if(value==null) return null;
        StringBuilder sb = new StringBuilder();
        for(char c: value.toCharArray()){
            switch(c){
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Same bind settings as dirContext(), but the context factory and referral mode come from the
     * profile's java.naming.factory.initial and java.naming.referral entries. Hashtable rejects
     * null values, so a missing profile entry or a null provider URL fails here with
     * NullPointerException.
     */
    public DirContext dirContext(Hashtable<String,String> profile) throws NamingException {
        Hashtable<String,String> env = new Hashtable<String,String>();
        env.put(Context.PROVIDER_URL, providerUrl());
        String principal = securityPrincipal();
        // A blank or missing provider.username binds anonymously with authentication "none";
        // otherwise a simple bind uses the username and the password from securityCredentials().
        if(principal!=null && !principal.isEmpty()){
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, securityPrincipal());
            env.put(Context.SECURITY_CREDENTIALS, securityCredentials());
        }
        else{
        	env.put(Context.SECURITY_AUTHENTICATION, "none");
            env.put(Context.SECURITY_PRINCIPAL, "");
            env.put(Context.SECURITY_CREDENTIALS, "");
        }

        env.put(Context.INITIAL_CONTEXT_FACTORY, profile.get("java.naming.factory.initial"));
        env.put(Context.REFERRAL, profile.get("java.naming.referral"));

        return new InitialDirContext(env);
    }
    /**
     * Always uses the JDK's LDAP context factory and leaves referral handling at its default; each
     * call opens a new context that the caller must close.
     */
    public DirContext dirContext() throws NamingException {
        Hashtable<String,String> env = new Hashtable<String,String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, providerUrl());
        String principal = securityPrincipal();
        if(principal!=null && !principal.isEmpty()){
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, securityPrincipal());
            env.put(Context.SECURITY_CREDENTIALS, securityCredentials());
        }
        else{
        	env.put(Context.SECURITY_AUTHENTICATION, "none");
            env.put(Context.SECURITY_PRINCIPAL, "");
            env.put(Context.SECURITY_CREDENTIALS, "");
        }

        return new InitialDirContext(env);
    }
    
    String providerUrl(){
        return options.stringOf("provider.url");
    }
    
    String securityPrincipal(){
        return options.stringOf("provider.username");        
    }
   
    String securityCredentials(){
        // provider.password is passed through SfAdmin together with the options, and that result
        // is used as the bind credential.
        String v = options.stringOf("provider.password");
        return SfAdmin.deObfuscate(options, v);
    }
    
    public static String getAttribute(SearchResult t, String name, String defaultValue){
        return getAttribute(t.getAttributes(), name, defaultValue);
    }
    /**
     * Returns the string form of the first value; a missing attribute, a null first value or a
     * NamingException all give defaultValue.
     */
    public static String getAttribute(Attributes a, String name, String defaultValue){
        try{
            Attribute t = a.get(name);
            if(t==null) return defaultValue;
            Object o = t.get(0);
            if(o==null) return defaultValue;
            return o.toString();
        }catch(NamingException e){
            return defaultValue;
        }
    }

    /**
     * Each helper joins whatever options.named returns for its prefix with key; with key "" the
     * result is the bare prefix used for property scanning.
     */
    private String user_attribute(String key){ return options.named("user.attribute.") + key;}
    private String user_default(String key){ return options.named("user.default.") + key;}
    private String group_attribute(String key){ return options.named("group.attribute.") + key;}
    public String getUserDefault(String key){ return options.stringOf(user_default(key));}

    public String[] userAttributes(){ return attributes(options, user_attribute(""));}
    public String[] groupAttributes(){ return attributes(options, group_attribute(""));}

    /**
     * Collects one LDAP attribute name for each property under prefix: a non-blank value is used
     * as the name, otherwise the rest of the key. With prefix "u.", "u.mail" with an empty value
     * gives "mail" and "u.groups=memberOf" gives "memberOf". The order follows the key set, which
     * has no fixed order, and keys from the defaults are included.
     */
    static String[] attributes(Properties p, String prefix){
        List<String> list = new ArrayList<String>();
        for(String key: p.stringPropertyNames()){
            if(!key.startsWith(prefix)) continue;
            String val = p.getProperty(key);
            if(val!=null && val.trim().length()>0) list.add(val);
            else list.add(key.substring(prefix.length()));
        }
        return list.toArray(new String[list.size()]);
    }

    public Map<String,String> userAttributeAliases(){
        return attributeAliases(options, user_attribute(""));
    }

    /**
     * Maps the rest of each key after prefix to its trimmed value and skips blank values; with
     * prefix "u.", "u.mail= email " gives mail -> email. stringPropertyNames returns only
     * String-valued keys, so getProperty here never returns null.
     */
    static Map<String,String> attributeAliases(Properties p, String prefix){
        Map<String,String> map = new HashMap<String, String>();
        for(String key: p.stringPropertyNames()){
            if(!key.startsWith(prefix)) continue;
            String ldap_name = key.substring(prefix.length());
            String soap_name = p.getProperty(key).trim();
            if(!soap_name.isEmpty()) map.put(ldap_name, soap_name);
        }
        return map;
    }

    /**
     * First user filter argument; an empty list makes the index throw.
     */
    public String userNamePattern(){
        return options.listOf("user.search.filter.args", "")[0];
    }

    /**
     * First group filter argument; an empty list makes the index throw.
     */
    public String groupNamePattern(){
        return options.listOf("group.search.filter.args", "")[0];
    }
}
