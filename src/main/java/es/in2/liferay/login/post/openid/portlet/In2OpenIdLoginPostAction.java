/*
 * Keeps a user's Liferay user groups in step with the "groups" claim of an OpenID Connect session
 * after each login. The claim values are gathered into a set. The user's groups whose names start
 * with "/" and are not in that set are then removed. Each claimed name not among those "/" groups
 * is fetched or created in the user's company and assigned. Groups without the "/" prefix are
 * never removed here.
 */
package es.in2.liferay.login.post.openid.portlet;

import com.liferay.portal.kernel.events.ActionException;
import com.liferay.portal.kernel.events.LifecycleAction;
import com.liferay.portal.kernel.events.LifecycleEvent;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.model.UserGroupModel;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserGroupLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;

/**
 * The login.events.post key registers this action so the portal runs it after a successful login.
 */
@Component(
	    immediate = true,
	    property = {"key=login.events.post"},
	    service = LifecycleAction.class
	)
public class In2OpenIdLoginPostAction implements LifecycleAction {

    public static Log _log = LogFactoryUtil.getLog(In2OpenIdLoginPostAction.class.getName());

    @Override
    public void processLifecycleEvent(LifecycleEvent lifecycleEvent) throws ActionException {

        _log.debug("Login post processing...");
        
        // The attribute is absent for logins that did not go through OpenID Connect, and the whole
        // sync is then skipped.
        Object openidsession = lifecycleEvent.getRequest().getSession().getAttribute("OPEN_ID_CONNECT_SESSION");
        if(openidsession != null) {
            _log.debug("Openidsession not null.");
            
            // A set is used so that duplicate claim values yield one group each.
            Set<String> groups = new HashSet<>();
            
            try {
                // The session object is read through reflection, so no compile-time dependency on
                // its class is needed. If any call fails, the user's groups are left unchanged.
                Object userInfo = openidsession.getClass().getMethod("getUserInfo").invoke(openidsession);
                List claimGroups = (List)userInfo.getClass().getMethod("getClaim",String.class,Class.class).invoke(userInfo,"groups",List.class);
                // A missing claim becomes an empty set, so every "/" group the user holds is
                // removed below.
                groups.addAll(Optional.ofNullable(claimGroups).orElse(Collections.EMPTY_LIST));
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
                return;
            }
            
            _log.debug("Groups in openidsession:  ");
            groups.stream().forEach(_log::debug);
            
            try {
                
                // The principal name is parsed with Long.valueOf, so it must hold the numeric user
                // id.
                String userId = lifecycleEvent.getRequest().getUserPrincipal().getName();
                User user = UserLocalServiceUtil.getUser(Long.valueOf(userId));
                
                _log.debug("For user ".concat(user.getScreenName()));
                
                // removes usergroups that starts with "/" that user should't be in
                List<UserGroup> allUsergroups = UserGroupLocalServiceUtil.getUserUserGroups(user.getUserId());
                // For example, with groups "/a", "/b" and "staff" and a claim of ["/a", "/c"],
                // "/b" is removed, "staff" is kept and "/c" is added.
                Set<UserGroup> actualUsergroups = allUsergroups.stream().filter(ug -> ug.getName().startsWith("/")).collect(Collectors.toSet());
                
                actualUsergroups.stream().filter(ug -> !groups.contains(ug.getName())).forEach(ug -> {
                    UserGroupLocalServiceUtil.deleteUserUserGroup(user.getUserId(), ug);
                    _log.debug("Removed from ".concat(ug.getName()));
                });
                
                // adds usergroups that user should be in and it is in claim
                ServiceContext usergroupServiceContext = ServiceContextFactory.getInstance(UserGroup.class.getName(), lifecycleEvent.getRequest());
                groups.stream()
                .filter(g -> !actualUsergroups.stream().map(UserGroupModel::getName).collect(Collectors.toSet()).contains(g))
                .map(g -> {
                	
                	// fetchUserGroup returns null when the company has no group of that name. Only
                	// then is one created, owned by the company's default user and with an empty
                	// description.
                	return Optional.ofNullable(UserGroupLocalServiceUtil.fetchUserGroup(user.getCompanyId(),g)).orElseGet(()->{
                		try {
                			_log.debug("Adding usergroup: ".concat(g));
                			return UserGroupLocalServiceUtil.addUserGroup(UserLocalServiceUtil.getDefaultUserId(user.getCompanyId()), user.getCompanyId(), g,"",usergroupServiceContext);
                		} catch (PortalException e1) {
                			e1.printStackTrace();
                			_log.error("Can't add usergroup: ".concat(g));
                    		// Returning null lets the forEach skip this name, so one failed
                    		// creation does not stop the remaining assignments.
                    		return null;
                    	}
                	});
                })
                .forEach(ug -> {
                    if(ug!= null) {
                    	UserGroupLocalServiceUtil.addUserUserGroup(user.getUserId(), ug);
                        _log.debug("Added to ".concat(ug.getName()));
                    }
                });

                _log.debug("...end login post.");
            } catch (PortalException e) {
                // A PortalException from getUser or the service context ends the sync. Removals
                // already made before the failure are not undone here.
                e.printStackTrace();
            }
        }
    }
}
