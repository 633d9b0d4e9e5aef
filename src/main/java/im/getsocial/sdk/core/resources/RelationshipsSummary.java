/*
 * Holds follow counts for an entity: followers, total followed, and followed per category. Values
 * come from the server through parse; only the follower count can be changed locally.
 */
package im.getsocial.sdk.core.resources;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.Resource;

public class RelationshipsSummary extends Resource {

  private int numberOfFollowers;
  private int numberOfFollowed;
  private int numberOfUsersFollowed;
  private int numberOfCausesFollowed;
  private int numberOfCharitiesFollowed;
  private int numberOfDevelopersFollowed;
  private int numberOfGamesFollowed;

  public int getNumberOfFollowers() {
    return numberOfFollowers;
  }

  public int getNumberOfFollowed() {
    return numberOfFollowed;
  }

  public int getNumberOfUsersFollowed() {
      return numberOfUsersFollowed;
  }

  public int getNumberOfCausesFollowed() {
      return numberOfCausesFollowed;
  }

  public int getNumberOfCharitiesFollowed() {
      return numberOfCharitiesFollowed;
  }

  public int getNumberOfDevelopersFollowed() {
      return numberOfDevelopersFollowed;
  }

  public int getNumberOfGamesFollowed() {
      return numberOfGamesFollowed;
  }

  public void setNumberOfFollowers(int numberOfFollowers) {
    this.numberOfFollowers = numberOfFollowers;
    // Notifies observers directly; the other counts change only through parse.
    callOnResourceChanged();
  }

  @Override
  protected void parse(JsonObject jsonObject) {
    // All seven keys are required integers. A missing key makes get return null and the read
    // throws. Fields assigned before it keep their new values, and the hash is not stored, so the
    // next update parses again.
    numberOfFollowers = jsonObject.get("numberOfFollowers").getAsInt();
    numberOfFollowed = jsonObject.get("numberOfFollowed").getAsInt();
    numberOfUsersFollowed = jsonObject.get("numberOfUsersFollowed").getAsInt();
    numberOfCausesFollowed = jsonObject.get("numberOfCausesFollowed").getAsInt();
    numberOfCharitiesFollowed = jsonObject.get("numberOfCharitiesFollowed").getAsInt();
    numberOfDevelopersFollowed = jsonObject.get("numberOfDevelopersFollowed").getAsInt();
    numberOfGamesFollowed = jsonObject.get("numberOfGamesFollowed").getAsInt();
  }
}
