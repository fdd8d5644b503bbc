package prod.apptest.com.net;

/** Held by AppTestApp.listinfo; nothing reads a member of it yet. */
public class Listinfo {
}
