package net.torterex.selfservice.servlets;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.util.UID;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.ThreadContext;

public class TrackFilter implements Filter {

    public TrackFilter() {
    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }


    /**
     * Makes sure a user is in ThreadContext while the rest of the chain runs, but only when no
     * user is there yet and the request is HTTP. Any lookup failure is rethrown as a
     * ServletException, so the chain is skipped.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        try {

            // Principal is authenticated by Tomcat JAAS integration if user
            // is authenticated with OAuth or username/password. We need to
            // copy the principal into the current thread context.

            boolean isInContext = false;

            // Only track if user is not already in context
            // Then check the authentication method by output from Tomcat JAAS integration
            if (ThreadContext.getCurrentUser() == null &&
                    request instanceof HttpServletRequest) {

                HttpServletRequest req = (HttpServletRequest) request;
                Principal principal = req.getUserPrincipal();

                if (principal != null) {

                    // The Bird JAAS Login Module is currently used only for authentication. So
                    // if the Tomcat JAAS integration returns a Bird User Principal (from OAuth or
                    // certificate authentication, we need to load the user from database and setup
                    // the Bird User Principal.
                    if (principal instanceof BirdUserPrincipal) {

                        BirdUserPrincipal bp = (BirdUserPrincipal) principal;
                        // Sets the remote address on the incoming principal before branching, so
                        // every Bird path carries it, including the OAuth one.
                        bp.setIp(req.getRemoteAddr());

                        if (bp.isCertificateAuthentication()) {

                            // Try to load the user using the CN found in the certificate. If the user
                            // cannot be found, no user is put in the context.

                            try {
                                // The certificate principal's name is the username. If no user has
                                // that name, nothing goes into the context and the request goes on
                                // without a current user.
                                String username = principal.getName();
                                User authenticatedUser = UserService.getUserByUsername(username);
                                if (authenticatedUser != null) {
                                    // A new principal is built so that its id, profile fields and
                                    // roles come from the database record rather than from the
                                    // certificate.
                                    BirdUserPrincipal userPrincipal = new BirdUserPrincipal();
                                    userPrincipal.setUserId(authenticatedUser.getId());
                                    userPrincipal.setName(username);
                                    userPrincipal.setFullName(authenticatedUser.getFullname());
                                    userPrincipal.setEmail(authenticatedUser.getEmail());
                                    userPrincipal.setIp(request.getRemoteAddr());
                                    userPrincipal.setLocale(authenticatedUser.getLocale());

                                    for (UserRole role : authenticatedUser.getUserRoles()) {
                                        userPrincipal.getRoles().add(role.getSubject());
                                    }
                                    ThreadContext.setCurrentUser(userPrincipal);
                                    isInContext = true;
                                }
                            } catch (SelfServiceException ex) {
                                throw new ServletException(ex);
                            }

                        } else if (bp.isDirectoryAuthentication()) {

                            // Authentication by directory service. Load the user in the context. If the user
                            // is not found - then the authentication is OK, but the user has not logged in
                            // to GoPro before - so we create a new user and add the user id to the Bird User Principal.

                            try {
                                String username = principal.getName();
                                User authenticatedUser = UserService.getUserByUsername(username);
                                // First directory login: a local user is created from the
                                // directory's name, full name and email.
                                if (authenticatedUser == null) {
                                    authenticatedUser = new User();
                                    authenticatedUser.setUsername(bp.getName());
                                    authenticatedUser.setFullname(bp.getFullName());
                                    if (bp.getEmail() != null) {
                                        authenticatedUser.setEmail(bp.getEmail());
                                    } else {
                                        // The directory gave no email, so one is made up from the
                                        // username.
                                        authenticatedUser.setEmail(bp.getName() + "@localdomain.net");
                                    }

                                    authenticatedUser.getUserRoles().add(UserService.getUserRole(UserRole.CITIZEN));
                                    authenticatedUser.setAddress(new Address());
                                    // substring(0, 10) requires the UID to have at least ten
                                    // characters, or it throws.
                                    authenticatedUser.setPassword(UID.getUID().substring(0, 10));
                                    UserService.createUser(authenticatedUser);
                                }

                                // The directory principal itself becomes the context user. Only
                                // its user id is filled in, and no roles are copied, unlike the
                                // certificate path.
                                bp.setUserId(authenticatedUser.getId());
                                ThreadContext.setCurrentUser(bp);
                                isInContext = true;

                            } catch (SelfServiceException ex) {
                                throw new ServletException(ex);
                            } catch (UserException ex) {
                                throw new ServletException("Cannot create new user: " + ex.getMessage());
                            }

                        } else {
                            // Authenticated by OAuth. Check if we need to update user information in the
                            // Bird User Principal.

                            if (bp.getFullName() == null) {
                                try {
                                    User authenticatedUser = UserService.getUser(bp.getUserId());
                                    if (authenticatedUser != null) {
                                        bp.setEmail(authenticatedUser.getEmail());
                                        bp.setFullName(authenticatedUser.getFullname());
                                        bp.setLocale(authenticatedUser.getLocale());
                                    }

                                } catch (SelfServiceException ex) {
                                    throw new ServletException(ex);
                                }
                            }

                            ThreadContext.setCurrentUser(bp);
                            isInContext = true;
                        }
                    } else {
                        // Any other principal type must match an existing username. A missing user
                        // fails the request with a ServletException.
                        try {
                            String username = principal.getName();
                            User authenticatedUser = UserService.getUserByUsername(username);
                            if (authenticatedUser == null) {
                                throw new SelfServiceException("Could not retrive authenticated user!");
                            }

                            BirdUserPrincipal userPrincipal = new BirdUserPrincipal();
                            userPrincipal.setUserId(authenticatedUser.getId());
                            userPrincipal.setName(username);
                            userPrincipal.setFullName(authenticatedUser.getFullname());
                            userPrincipal.setEmail(authenticatedUser.getEmail());
                            userPrincipal.setIp(req.getRemoteAddr());
                            userPrincipal.setLocale(authenticatedUser.getLocale());

                            for (UserRole role : authenticatedUser.getUserRoles()) {
                                userPrincipal.getRoles().add(role.getSubject());
                            }

                            ThreadContext.setCurrentUser(userPrincipal);
                            isInContext = true;

                        } catch (SelfServiceException ex) {
                            throw new ServletException(ex);
                        }
                    }
                }
            }

            chain.doFilter(request, response);

            // Clears only a user that this filter placed in the context.
            if (isInContext) {
                ThreadContext.setCurrentUser(null);
            }

        } finally {
            // Runs even when the chain or a lookup throws, so no thread-bound state outlives this
            // request on this thread.
            ThreadContext.remove();
        }
    }

    public void destroy() {
    }
}
