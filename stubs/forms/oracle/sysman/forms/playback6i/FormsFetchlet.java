/* Stands in for the Forms 6i playback fetchlet, built into formsFetchlet6i.jar: as the other, for 6i clients. */
package oracle.sysman.forms.playback6i;

public class FormsFetchlet extends oracle.sysman.forms.playback.FormsFetchlet
{
  protected String client()
  {
    return "forms6i";
  }
}
