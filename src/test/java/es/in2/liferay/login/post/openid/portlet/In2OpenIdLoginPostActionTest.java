/*
 * Checks that the post-login action makes a user's slash-prefixed user groups match the "groups"
 * claim of the OpenID Connect user info kept in the session. Groups without a leading slash are
 * left alone, and missing groups are created under the default user.
 */
package es.in2.liferay.login.post.openid.portlet;

import static org.junit.Assert.assertEquals;

import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.UserGroupLocalServiceUtil;

import java.util.Arrays;

import org.junit.Test;

public class In2OpenIdLoginPostActionTest {

    @Test
    public void openIdConnectLoginSyncsSlashUserGroupsWithTheGroupsClaim() throws Exception {
        PortalStandIn.addUser("/existing");
        User user = PortalStandIn.addUser("/left,/kept,staff");

        PortalStandIn.login(user, "{\"sub\":\"1\",\"groups\":[\"/kept\",\"/existing\",\"/new\"]}");

        // "/left" is dropped because the claim lacks it, while "staff" stays because it has no
        // leading slash.
        assertEquals(Arrays.asList("/existing", "/kept", "/new", "staff"), PortalStandIn.userGroupNames(user));
        assertEquals(1, PortalStandIn.userGroups.stream().filter(ug -> ug.getName().equals("/existing")).count());
        assertEquals(PortalStandIn.DEFAULT_USER_ID, UserGroupLocalServiceUtil.fetchUserGroup(PortalStandIn.COMPANY_ID, "/new").getUserId());
    }

    @Test
    public void loginWithoutReadableUserInfoChangesNothing() throws Exception {
        User user = PortalStandIn.addUser("/plain,staff");

        PortalStandIn.login(user, null);
        // A session value that is not a user info response is ignored, just like a missing one.
        PortalStandIn.login(user, new Object());

        assertEquals(Arrays.asList("/plain", "staff"), PortalStandIn.userGroupNames(user));
    }

    @Test
    public void userInfoWithoutGroupsClaimLeavesEverySlashUserGroup() throws Exception {
        User user = PortalStandIn.addUser("/x,/y,staff");

        // A missing groups claim counts as an empty list, so "/x" and "/y" are removed.
        PortalStandIn.login(user, "{\"sub\":\"1\"}");

        assertEquals(Arrays.asList("staff"), PortalStandIn.userGroupNames(user));
    }
}
