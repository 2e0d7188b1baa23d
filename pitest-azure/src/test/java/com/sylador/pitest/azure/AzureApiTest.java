/*
 * Runs AzureApi against a local FakeAzure WireMock server instead of the real service. Each test
 * starts the fake and builds AzureApi for project TEST, repository testrepo and pull request 1,
 * which match the paths FakeAzure stubs; the server is stopped afterwards. Read tests check what
 * existingComments parses from the canned thread listing, and write tests check the requests the
 * fake recorded.
 */
package com.sylador.pitest.azure;

import com.sylador.pitest.pr.model.Comment;
import com.sylador.pitest.pr.model.CommentEntity;
import com.sylador.pitest.pr.model.CommentId;

import java.io.IOException;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AzureApiTest {

  FakeAzure azure = new FakeAzure();

  AzureApi underTest;

  @BeforeEach
  void startFakeAzure() {
    azure.start();

    AzureConnection con =
        new AzureConnection(azure.baseUrl(), "TEST", "testrepo", "token");

    // The 1 must equal the pull request number FakeAzure stubs in start, or the thread listing
    // request finds no match.
    underTest = new AzureApi(con, 1);
  }

  @AfterEach
  void cleanUp() {
    azure.stop();
  }

  @Test
  void listsComments() {
    assertThat(underTest.existingComments()).isNotEmpty();
  }

  @Test
  void filtersDeletedComments() {
    // The count of five is tied to the canned list_threads.json fixture, so editing that fixture
    // changes this expectation.
    assertThat(underTest.existingComments()).hasSize(5);
  }

  @Test
  void acceptsCollectionUriEndingInSlash() {
    AzureConnection con = new AzureConnection(azure.baseUrl() + "/", "TEST", "testrepo", "token");

    assertThat(new AzureApi(con, 1).existingComments()).hasSize(5);
  }

  @Test
  void commentsHaveContent() throws Exception {
    List<CommentEntity> actual = underTest.existingComments();

    assertThat(actual).allMatch(comment -> !comment.contents().markdown().isEmpty());
  }

  @Test
  void commentsHaveLineAndPath() throws Exception {
    List<CommentEntity> actual = underTest.existingComments();

    assertThat(actual).anyMatch(comment -> (comment.contents().path().isPresent() && comment.contents().line() != null));
  }

  @Test
  void createsThreadsWithPathAndLines() throws IOException {
    underTest.createComment(Comment.annotation("some text", "the/path", 42));

    verifyCreatedCommentContains("some text");
    verifyCreatedCommentContains("the/path");
    // Matched as raw text, so the request body must write the line number with no space after the
    // colon.
    verifyCreatedCommentContains("\"line\":42");
  }

  @Test
  void deletesComments() {
    CommentId id = CommentId.versioned(42L, 7);
    // The expected URL names comment 1 of the thread, and the version 7 plays no part in it.
    underTest.deleteComment(id);

    azure.verifyFirstCommentDeleted(id);
  }

  private void verifyCreatedCommentContains(String text) {
      azure.verifyCommentJsonContains(text);
  }

}
