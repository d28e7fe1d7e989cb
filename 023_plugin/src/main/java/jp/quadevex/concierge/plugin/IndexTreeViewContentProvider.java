package jp.quadevex.concierge.plugin;

import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsIndex;
import jp.quadevex.xoonips.XooNIpsSession;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * It is class which provides Index Tree contents.
 */
class IndexTreeViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {

    /**
     * Instance of <code>XooNIpsConnection</code>
     */
    private XooNIpsConnection xnpConnection = null;

    /**
     * Constructor.
     */
    public IndexTreeViewContentProvider() {
    }

    /**
     * This method takes the input and return the array which has top level object.
     *
     * @param inputElement a return top level indexes. 
     * @return List of top level indexes of the users.
     */
    public Object[] getElements(final Object inputElement) {
        // An index resolves only through the connection stored when a XooNIpsConnection was given
        // as input. Until then xnpConnection is null, and the failure is caught below.
        if (inputElement instanceof XooNIpsIndex) {
            try {
                XooNIpsIndex xnpIndex = (XooNIpsIndex) inputElement;
                if (xnpConnection.getXooNIpsSession() == null) {
                    return null;
                }
                return xnpConnection.getXooNIpsSession().getSubIndex(xnpIndex);
            } catch (XooNIpsException excp) {
                excp.printStackTrace();
            } catch (Exception excp) {
                excp.printStackTrace();
            }

        } else if (inputElement instanceof XooNIpsConnection) {
            try {
	        // This assignment is what the index branches rely on later. Guests get only the Public
	        // root; other users get Public and then Private, in that order.
	        xnpConnection = (XooNIpsConnection) inputElement;
	        if (xnpConnection.isGuest()) {
	            Object[] obj = {
	                xnpConnection.getXooNIpsSession().getRootIndex("Public")
	            };
	            return obj;
	        }
	        Object[] obj = {
	            xnpConnection.getXooNIpsSession().getRootIndex("Public"),
	            xnpConnection.getXooNIpsSession().getRootIndex("Private")
	        };
	        return obj;
	    } catch (XooNIpsException e) {
	        e.printStackTrace();
	    } catch (Exception e) {
	        e.printStackTrace();
            }
        }
        // Other input types, and any failure above, give null rather than an empty array.
        return null;
    }

    /**
     * Dispose method.
     */
    public void dispose() {
        // After dispose, index lookups need a connection to be passed in again.
        xnpConnection = null;
    }

    /**
     * Method to call when the input are changed.
     *
     * @param viewer
     * @param oldInput the previous input object.
     * @param newInput the current input object
     */
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

    /**
     * This method takes the input and return the array which has all child objects.
     *
     * @param parentElement an index object to return the children.
     * @return All children object of the index. 
     */
    public Object[] getChildren(final Object parentElement) {

        // Same lookup as getElements, so a connection node's children are its root indexes.
        if (parentElement instanceof XooNIpsIndex) {
            try {
                XooNIpsIndex xnpIndex = (XooNIpsIndex) parentElement;
                if (xnpConnection.getXooNIpsSession() == null) {
                    return null;
                }
                return xnpConnection.getXooNIpsSession().getSubIndex(xnpIndex);
            } catch (XooNIpsException excp) {
                excp.printStackTrace();
            } catch (Exception excp) {
                excp.printStackTrace();
            }
        } else if (parentElement instanceof XooNIpsConnection) {
            try {
                xnpConnection = (XooNIpsConnection) parentElement;
                if (xnpConnection.isGuest()) {
                    Object[] obj = {
                        xnpConnection.getXooNIpsSession().getRootIndex("Public")
                    };
                    return obj;
                }
	        Object[] obj = {
	            xnpConnection.getXooNIpsSession().getRootIndex("Public"),
	            xnpConnection.getXooNIpsSession().getRootIndex("Private")
	        };
	        return obj;
	    } catch (XooNIpsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This method takes the input and return a parent object of the node.
     *
     * @param element an index object to return the parent.
     * @return All parent object of the index. 
     */
    public Object getParent(final Object element) {
        if (element instanceof XooNIpsIndex) {
            try {
                XooNIpsIndex xnpIndex = (XooNIpsIndex) element;
                // A parent index of -1 marks a root index, which has no parent in the tree.
                if (xnpIndex.getParentIndex() == -1) {
                    return null;
                }
                if (xnpConnection.getXooNIpsSession() == null) {
                    return null;
                }
                return xnpConnection.getXooNIpsSession().getIndex(xnpIndex.getParentIndex());
            } catch (XooNIpsException excp) {
                excp.printStackTrace();
            } catch (Exception excp) {
                excp.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This method returns whether the object has any child object or not.
     *
     * @param element an index object to return the hasChildren value.
     * @return hasChildren values 
     */
    public boolean hasChildren(final Object element) {
        if (element instanceof XooNIpsIndex) {
            try {
                XooNIpsIndex xnpIndex = (XooNIpsIndex) element;
                if (xnpConnection.getXooNIpsSession() == null) {
                    return false;
                }
                // The sub-indexes are fetched from the session only to test whether there are any;
                // the array is then discarded.
                if (xnpConnection.getXooNIpsSession().getSubIndex(xnpIndex).length > 0) {
                    return true;    
                }
                return false;
            } catch (XooNIpsException excp) {
                excp.printStackTrace();
            } catch (Exception excp) {
                excp.printStackTrace();
            }
        } else if (element instanceof XooNIpsSession) {
            // A session element is always shown as expandable, with no lookup.
            return true;
        }
        return false;
    }
}
