package com.quarazo.git.clone;

/**
 * Calls CreateRepoAndPullTheCode as the host server does. Arguments: isRepo DIR, or clone URL DIR
 * USER PASSWORD BRANCH, or pull DIR BRANCH USER PASSWORD.
 */
public class CloneExample {

  public static void main(String[] args) throws Exception {
    CreateRepoAndPullTheCode code = new CreateRepoAndPullTheCode();
    boolean result;
    // The argument order differs by command: clone takes the branch last, pull takes it right
    // after DIR.
    switch (args[0]) {
      case "isRepo":
        result = code.isRepo(args[1]);
        break;
      case "clone":
        result = code.cloneRepo(args[1], args[2], args[3], args[4], args[5]);
        break;
      case "pull":
        result = code.pullRepo(args[1], args[2], args[3], args[4]);
        break;
      // Missing arguments fail earlier with ArrayIndexOutOfBoundsException.
      default:
        throw new IllegalArgumentException("unknown command: " + args[0]);
    }
    System.out.println(result);
    System.out.println(code.getLogs());
  }
}
