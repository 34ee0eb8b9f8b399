/*
 * Declares a configuration provider that also carries the R5.f_2 and R5.d_2 contracts.
 */
package app.meta;

public interface ConfigProvider extends R5.f_2, R5.d_2
{
    Config getConfig();
}
