// Stand-in for the Liferay portal that hosts the login post action: one company in memory with its
// users, user groups and memberships behind the kernel's services, and the portal's part of a login.
// main is the example start: a user in the groups of args[0] logs in, by OpenID Connect if args[1]
// gives the user info.
package es.in2.liferay.login.post.openid.portlet;

import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.expando.kernel.util.ExpandoBridgeFactoryUtil;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.events.LifecycleEvent;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.UserGroupLocalService;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.springframework.mock.web.MockHttpServletRequest;

public class PortalStandIn {

    public static final long COMPANY_ID = 20099;

    public static final long DEFAULT_USER_ID = 20103;

    public static final List<UserGroup> userGroups = new ArrayList<>();

    private static final Map<Long, User> _users = new HashMap<>();

    private static final Map<Long, List<UserGroup>> _memberships = new HashMap<>();

    static {
        Map<String, Object> services = new HashMap<>();
        // For an unknown id, getUser gives null here, whereas Liferay's UserLocalService throws
        // NoSuchUserException.
        services.put(UserLocalService.class.getName(), proxy(UserLocalService.class, (method, args) ->
            method.equals("getUser") ? _users.get(args[0]) : method.equals("getDefaultUserId") ? DEFAULT_USER_ID : null));
        services.put(UserGroupLocalService.class.getName(), proxy(UserGroupLocalService.class, (method, args) -> {
            switch (method) {
                case "getUserUserGroups":
                    return new ArrayList<>(memberships((Long)args[0]));
                case "deleteUserUserGroup":
                    return memberships((Long)args[0]).remove(args[1]);
                case "addUserUserGroup":
                    return memberships((Long)args[0]).add((UserGroup)args[1]);
                case "fetchUserGroup":
                    return fetchUserGroup((Long)args[0], (String)args[1]);
                case "addUserGroup":
                    // Arguments after the name are ignored and a duplicate name is accepted,
                    // whereas Liferay throws DuplicateUserGroupException.
                    return addUserGroup((Long)args[0], (Long)args[1], (String)args[2]);
            }
            return null;
        }));
        services.put(GroupLocalService.class.getName(), proxy(GroupLocalService.class, (method, args) ->
            method.equals("getGroup") ? proxy(Group.class, (m, a) -> null) : null));
        PortalBeanLocatorUtil.setBeanLocator(proxy(BeanLocator.class, (method, args) ->
            method.equals("locate") ? services.get(args[0])
                : method.equals("getClassLoader") ? PortalStandIn.class.getClassLoader() : null));
        // Every Portal method answers null or its type's default here, instead of reading the
        // request or portal state.
        new PortalUtil().setPortal(proxy(Portal.class, (method, args) -> null));
        // Expando bridges come back as null here, while Liferay's factory always returns a bridge.
        new ExpandoBridgeFactoryUtil().setExpandoBridgeFactory(proxy(ExpandoBridgeFactory.class, (method, args) -> null));
    }

    public static void main(String[] args) throws Exception {
        User user = addUser(args[0]);
        System.out.println("Before: " + userGroupNames(user));
        login(user, args.length > 1 ? args[1] : null);
        System.out.println("After:  " + userGroupNames(user));
    }

    public static User addUser(String userGroupNames) {
        long userId = DEFAULT_USER_ID + 1 + _users.size();
        _users.put(userId, proxy(User.class, (method, args) -> method.equals("getUserId") ? userId
            : method.equals("getCompanyId") ? COMPANY_ID : method.equals("getScreenName") ? "user" + userId : null));
        for (String name : userGroupNames.split(",")) {
            if (!name.isEmpty()) {
                UserGroup userGroup = fetchUserGroup(COMPANY_ID, name);
                memberships(userId).add(userGroup != null ? userGroup : addUserGroup(DEFAULT_USER_ID, COMPANY_ID, name));
            }
        }
        return _users.get(userId);
    }

    public static List<String> userGroupNames(User user) {
        return memberships(user.getUserId()).stream().map(UserGroup::getName).sorted().collect(Collectors.toList());
    }

    public static void login(User user, Object userInfo) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setUserPrincipal(() -> String.valueOf(user.getUserId()));
        if (userInfo != null) {
            request.getSession().setAttribute("OPEN_ID_CONNECT_SESSION", userInfo instanceof String ? new UserInfoSuccessResponse(UserInfo.parse((String)userInfo)) : userInfo);
        }
        new In2OpenIdLoginPostAction().processLifecycleEvent(new LifecycleEvent(request, null));
    }

    private static List<UserGroup> memberships(long userId) {
        return _memberships.computeIfAbsent(userId, id -> new ArrayList<>());
    }

    private static UserGroup fetchUserGroup(long companyId, String name) {
        return userGroups.stream().filter(ug -> ug.getCompanyId() == companyId && ug.getName().equals(name)).findFirst().orElse(null);
    }

    private static UserGroup addUserGroup(long userId, long companyId, String name) {
        UserGroup userGroup = proxy(UserGroup.class, (method, args) -> method.equals("getUserId") ? userId
            : method.equals("getCompanyId") ? companyId : method.equals("getName") ? name : null);
        userGroups.add(userGroup);
        return userGroup;
    }

    // Answers what the answer knows; every other member gives its type's default (0, false, null).
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Equality is identity, whereas Liferay models compare by primary key, which here is 0
            // for every proxy.
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            Object result = answer.apply(method.getName(), args);
            Class<?> returnType = method.getReturnType();
            return result == null && returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : result;
        }));
    }
}
