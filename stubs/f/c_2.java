// Stand-in for androidx's StartActivityForResult contract: the launcher starts the given intent.
package f;

public final class c_2 {
}
